/*
 * Stand-in helper of the reporting platform's renderer (not a platform class): writes one output
 * of a report definition, its data sets filtered by the variable values of the render
 * specification. Types: text/html (a full page, or a fragment when INCLUDE_HTML_HEADER=0 or
 * embeddableHTMLFlag=true; when MIME_HTML_WITH_IMAGES names a type and the report has images, a
 * zip of index.html and the images under that type), text/xml, text/csv, text/plain,
 * application/pdf, image/png (bar chart of the first data set: a bar per value of its first text
 * column, as high as the sum of its last numeric column), text/x-imagemap (the chart's areas, calling the link
 * functions), multipart/related (MHT). Any other type gets the CSV text under that type, with a
 * first line saying so.
 *
 * HTML tables: <table class="reportTable" dataSet=".."> with <th columnName=".."> and
 * <td columnName=".."> cells; a link source with a prefix adds linkedColumns_<prefix>="a,b".
 * Image map areas: <event>="<function>(event,'<prefix or target_location>',{'column':'value',..})"
 * where the object holds the bar's values of the linked columns (all its values when none is linked).
 */
package com.qualara.reporting.ws;

import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.repository.RepositoryFiles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes one output of a report from filtered rows that the constructor computes once and every
 * output reads. The constructor first copies the named render properties, where a later duplicate
 * name replaces an earlier one. It then turns the specification's variables into filters through
 * ReportDefinition.valuesOf and keeps the filtered rows of each table, or only of the table named
 * by the data set name when one is given. render chooses a writer by the type before any ';'
 * parameters, lower-cased, and treats a null type as text/html. It writes back into mime[0] only
 * when it switches to the zip type. The plain text and PDF outputs share textLines. The PDF is
 * assembled by hand, with one content stream per 54 lines and a cross-reference table of byte
 * offsets. The PNG and the image map both call bars with the same width and height properties,
 * which default to 480 by 320 when missing or not an integer, so the map's rectangles fall on the
 * drawn bars.
 */
public class ReportRenderer {

	private final ReportDefinition definition;
	private final RenderSpecification spec;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final Map<ReportDefinition.Table, List<String[]>> data = new LinkedHashMap<ReportDefinition.Table, List<String[]>>();

	public ReportRenderer(ReportDefinition definition, RenderSpecification spec) {
		this.definition = definition;
		this.spec = spec;
		Property[] given = spec.getRenderProperties();
		for (int i = 0; given != null && i < given.length; i++) {
			if (given[i] != null && given[i].getName() != null)
				properties.put(given[i].getName(), given[i].getValue());
		}
		Map<String, java.util.Set<String>> filters = definition.valuesOf(spec.getVariables());
		for (ReportDefinition.Table t : definition.tables) {
			if (spec.getDataSetName() == null || spec.getDataSetName().equals(t.name))
				data.put(t, ReportDefinition.filter(t, filters));
		}
	}

	/** The bytes of one output; mime[0] is the type asked for, replaced by the type delivered. */
	public byte[] render(String[] mime) throws IOException {
		String type = mime[0] == null ? "text/html" : mime[0].split(";")[0].trim().toLowerCase();
		if (type.equals("text/html")) {
			String htmlc = properties.get("MIME_HTML_WITH_IMAGES");
			if (htmlc != null && htmlc.length() > 0 && !definition.images.isEmpty()) {
				mime[0] = htmlc;
				return htmlc();
			}
			return utf8(html(isFragment(), true));
		}
		if (type.equals("text/xml"))
			return utf8(xml());
		if (type.equals("text/csv"))
			return utf8(csv());
		if (type.equals("text/plain"))
			return utf8(text());
		if (type.equals("application/pdf"))
			return pdf();
		if (type.equals("image/png"))
			return png();
		if (type.equals("text/x-imagemap"))
			return utf8(imageMap());
		if (type.equals("multipart/related"))
			return mht();
		return utf8("# CSV text stand-in for " + type + ": this renderer writes other types as CSV\r\n" + csv());
	}

	private boolean isFragment() {
		return "0".equals(properties.get("INCLUDE_HTML_HEADER")) || "true".equals(properties.get("embeddableHTMLFlag"));
	}

	private String title() {
		String name = definition.path.substring(definition.path.lastIndexOf('/') + 1);
		return name.indexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String baseName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static byte[] imageBytes(String path) throws IOException {
		File file = RepositoryFiles.fileOf(path);
		return file == null ? new byte[0] : Files.readAllBytes(file.toPath());
	}

	/** HTML of the tables; images as data URIs (inline) or by file name (htmlc and MHT parts). */
	private String html(boolean fragment, boolean inlineImages) throws IOException {
		StringBuilder b = new StringBuilder();
		if (!fragment)
			b.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\"/><title>")
				.append(esc(title())).append("</title></head><body>\n");
		b.append("<div class=\"reportOutput\" report=\"").append(esc(title())).append("\">\n");
		for (String image : definition.images) {
			String src = inlineImages
					? "data:" + RepositoryFiles.mimeTypeOf(image) + ";base64," + Base64.getEncoder().encodeToString(imageBytes(image))
					: baseName(image);
			b.append("<img class=\"reportImage\" src=\"").append(esc(src)).append("\" alt=\"").append(esc(title())).append("\"/>\n");
		}
		for (Map.Entry<ReportDefinition.Table, List<String[]>> e : data.entrySet()) {
			ReportDefinition.Table t = e.getKey();
			b.append("<table class=\"reportTable\" dataSet=\"").append(esc(t.name)).append("\" border=\"1\" cellspacing=\"0\" cellpadding=\"3\"");
			LinkProperties[] links = spec.getLinkSources();
			for (int i = 0; links != null && i < links.length; i++) {
				if (links[i] != null && links[i].getPrefix() != null && links[i].getLinkedColumnNames() != null)
					b.append(" linkedColumns_").append(esc(links[i].getPrefix())).append("=\"").append(esc(String.join(",", links[i].getLinkedColumnNames()))).append("\"");
			}
			b.append(">\n<tr class=\"reportHeader\">");
			for (String c : t.columns)
				b.append("<th columnName=\"").append(esc(c)).append("\">").append(esc(c)).append("</th>");
			b.append("</tr>\n");
			for (String[] row : e.getValue()) {
				b.append("<tr class=\"reportRow\">");
				for (int i = 0; i < row.length; i++)
					b.append("<td columnName=\"").append(esc(t.columns.get(i))).append("\">").append(esc(row[i])).append("</td>");
				b.append("</tr>\n");
			}
			b.append("</table>\n");
		}
		b.append("</div>\n");
		if (!fragment)
			b.append("</body></html>\n");
		return b.toString();
	}

	private byte[] htmlc() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("index.html"));
		zip.write(utf8(html(isFragment(), false)));
		zip.closeEntry();
		for (String image : definition.images) {
			zip.putNextEntry(new ZipEntry(baseName(image)));
			zip.write(imageBytes(image));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private byte[] mht() throws IOException {
		String boundary = "----=_report_part_boundary";
		StringBuilder b = new StringBuilder();
		b.append("MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"").append(boundary).append("\"; type=\"text/html\"\r\n\r\n");
		b.append("--").append(boundary).append("\r\nContent-Type: text/html; charset=\"utf-8\"\r\nContent-Transfer-Encoding: 8bit\r\nContent-Location: index.html\r\n\r\n");
		b.append(html(false, false)).append("\r\n");
		for (String image : definition.images) {
			b.append("--").append(boundary).append("\r\nContent-Type: ").append(RepositoryFiles.mimeTypeOf(image))
				.append("\r\nContent-Transfer-Encoding: base64\r\nContent-Location: ").append(baseName(image)).append("\r\n\r\n")
				.append(Base64.getMimeEncoder().encodeToString(imageBytes(image))).append("\r\n");
		}
		b.append("--").append(boundary).append("--\r\n");
		return utf8(b.toString());
	}

	/** The form ReportingService.populateRowsAndColumns reads. */
	private String xml() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report name=\"" + esc(title()) + "\">\n<dataSets>\n");
		for (ReportDefinition.Table t : data.keySet()) {
			b.append("<dataSet name=\"").append(esc(t.name)).append("\">");
			for (int i = 0; i < t.columns.size(); i++)
				b.append("<column columnName=\"").append(esc(t.columns.get(i))).append("\" columnType=\"").append(esc(t.types.get(i))).append("\"/>");
			b.append("</dataSet>\n");
		}
		b.append("</dataSets>\n<tables>\n");
		for (Map.Entry<ReportDefinition.Table, List<String[]>> e : data.entrySet()) {
			b.append("<table name=\"").append(esc(e.getKey().name)).append("\">\n<row type=\"header\">");
			for (String c : e.getKey().columns)
				b.append("<cell>").append(esc(c)).append("</cell>");
			b.append("</row>\n");
			for (String[] row : e.getValue()) {
				b.append("<row type=\"data\">");
				for (String cell : row)
					b.append("<cell>").append(esc(cell)).append("</cell>");
				b.append("</row>\n");
			}
			b.append("</table>\n");
		}
		return b.append("</tables>\n</report>\n").toString();
	}

	private static String csvCell(String s) {
		return s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	private String csv() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<ReportDefinition.Table, List<String[]>> e : data.entrySet()) {
			if (b.length() > 0)
				b.append("\r\n");
			List<String[]> lines = new ArrayList<String[]>();
			lines.add(e.getKey().columns.toArray(new String[0]));
			lines.addAll(e.getValue());
			for (String[] line : lines) {
				for (int i = 0; i < line.length; i++)
					b.append(i > 0 ? "," : "").append(csvCell(line[i]));
				b.append("\r\n");
			}
		}
		return b.toString();
	}

	private List<String> textLines() {
		List<String> lines = new ArrayList<String>();
		lines.add(title());
		for (Map.Entry<ReportDefinition.Table, List<String[]>> e : data.entrySet()) {
			lines.add("");
			lines.add(e.getKey().name);
			lines.add(String.join("\t", e.getKey().columns));
			for (String[] row : e.getValue())
				lines.add(String.join("\t", row));
		}
		return lines;
	}

	private String text() {
		return String.join("\r\n", textLines()) + "\r\n";
	}

	/** A small PDF (Helvetica, A4 pages of 54 lines) holding the text lines. */
	private byte[] pdf() throws IOException {
		List<String> lines = textLines();
		List<String> streams = new ArrayList<String>();
		for (int start = 0; start < lines.size() || start == 0; start += 54) {
			StringBuilder s = new StringBuilder("BT /F1 10 Tf 14 TL 40 812 Td\n");
			for (int i = start; i < Math.min(lines.size(), start + 54); i++) {
				String line = lines.get(i).replace("\t", "   ");
				s.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
			}
			streams.add(s.append("ET\n").toString());
		}
		int pages = streams.size();
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++)
			kids.append(4 + 2 * i).append(" 0 R ");
		objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int i = 0; i < pages; i++) {
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
			byte[] content = streams.get(i).getBytes(StandardCharsets.ISO_8859_1);
			objects.add("<< /Length " + content.length + " >>\nstream\n" + streams.get(i) + "endstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.size();
			out.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int xref = out.size();
		StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
			x.append(String.format("%010d 00000 n \n", offset));
		x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		out.write(x.toString().getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	/** One bar of the chart: its values (category, value) and its rectangle. */
	private static class Bar {
		Map<String, String> values = new LinkedHashMap<String, String>();
		String label;
		double value;
		int x, y, w, h;
	}

	private int size(String name, int fallback) {
		try {
			return Integer.parseInt(properties.get(name).trim());
		}
		catch (Exception e) {
			return fallback;
		}
	}

	/** Bars of the first data set: one per value of its first text column, height the sum of its last numeric column (or the row count). */
	private List<Bar> bars(int width, int height) {
		List<Bar> bars = new ArrayList<Bar>();
		if (data.isEmpty())
			return bars;
		Map.Entry<ReportDefinition.Table, List<String[]>> first = data.entrySet().iterator().next();
		ReportDefinition.Table t = first.getKey();
		int value = t.lastNumeric();
		int category = 0;
		while (category < t.types.size() && ReportDefinition.isNumeric(t.types.get(category)))
			category++;
		if (category >= t.columns.size())
			category = 0;
		Map<String, Bar> byLabel = new LinkedHashMap<String, Bar>();
		for (String[] row : first.getValue()) {
			Bar bar = byLabel.get(row[category]);
			if (bar == null) {
				bar = new Bar();
				bar.label = row[category];
				byLabel.put(bar.label, bar);
				bars.add(bar);
			}
			try {
				bar.value += value < 0 ? 1 : Double.parseDouble(row[value]);
			}
			catch (NumberFormatException e) {
				// a cell that is no number adds nothing
			}
		}
		double max = 0;
		for (Bar bar : bars)
			max = Math.max(max, bar.value);
		int left = 50, top = 40, bottom = 40, plotW = width - left - 20, plotH = height - top - bottom;
		for (int i = 0; i < bars.size(); i++) {
			Bar bar = bars.get(i);
			int slot = plotW / bars.size();
			bar.w = Math.max(4, slot * 2 / 3);
			bar.h = max <= 0 ? 0 : (int) Math.round(plotH * bar.value / max);
			bar.x = left + i * slot + (slot - bar.w) / 2;
			bar.y = top + plotH - bar.h;
			bar.values.put(t.columns.get(category), bar.label);
			if (value >= 0)
				bar.values.put(t.columns.get(value), number(bar.value));
		}
		return bars;
	}

	private static String number(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	private byte[] png() throws IOException {
		int width = size("width", 480), height = size("height", 320);
		List<Bar> bars = bars(width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		g.setColor(Color.DARK_GRAY);
		g.drawString(title(), 50, 24);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		FontMetrics fm = g.getFontMetrics();
		g.setStroke(new BasicStroke(1));
		g.drawLine(50, height - 40, width - 20, height - 40);
		g.drawLine(50, 40, 50, height - 40);
		for (Bar bar : bars) {
			g.setColor(new Color(70, 130, 180));
			g.fillRect(bar.x, bar.y, bar.w, bar.h);
			g.setColor(Color.DARK_GRAY);
			String v = number(bar.value);
			g.drawString(v, bar.x + (bar.w - fm.stringWidth(v)) / 2, bar.y - 4);
			g.drawString(bar.label, bar.x + (bar.w - fm.stringWidth(bar.label)) / 2, height - 24);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String js(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	private String imageMap() {
		String target = properties.get("target_location") != null ? properties.get("target_location") : "report";
		StringBuilder b = new StringBuilder("<map name=\"" + esc(target) + "_map\" id=\"" + esc(target) + "_map\">\n");
		for (Bar bar : bars(size("width", 480), size("height", 320))) {
			Map<String, StringBuilder> handlers = new LinkedHashMap<String, StringBuilder>();
			LinkProperties[] links = spec.getLinkSources();
			for (int i = 0; links != null && i < links.length; i++) {
				LinkProperties link = links[i];
				if (link == null || link.getEvent() == null || link.getFunction() == null)
					continue;
				StringBuilder values = new StringBuilder();
				String[] linked = link.getLinkedColumnNames();
				for (int j = 0; linked != null && j < linked.length; j++) {
					if (bar.values.containsKey(linked[j]))
						values.append(values.length() > 0 ? "," : "").append(js(linked[j])).append(':').append(js(bar.values.get(linked[j])));
				}
				if (values.length() == 0) {
					for (Map.Entry<String, String> v : bar.values.entrySet())
						values.append(values.length() > 0 ? "," : "").append(js(v.getKey())).append(':').append(js(v.getValue()));
				}
				String call = link.getFunction() + "(event," + js(link.getPrefix() != null ? link.getPrefix() : target) + ",{" + values + "})";
				StringBuilder h = handlers.get(link.getEvent());
				if (h == null)
					handlers.put(link.getEvent(), new StringBuilder(call));
				else
					h.append(';').append(call);
			}
			String tip = bar.label + ": " + number(bar.value);
			b.append("<area shape=\"rect\" coords=\"").append(bar.x).append(',').append(bar.y).append(',').append(bar.x + bar.w).append(',')
				.append(bar.y + bar.h).append("\" href=\"javascript:void(0)\" alt=\"").append(esc(tip)).append("\" title=\"").append(esc(tip)).append('"');
			for (Map.Entry<String, StringBuilder> h : handlers.entrySet())
				b.append(' ').append(h.getKey()).append("=\"").append(esc(h.getValue().toString())).append('"');
			b.append("/>\n");
		}
		return b.append("</map>\n").toString();
	}
}
