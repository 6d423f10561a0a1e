/*
 * Stand-in for the reporting platform's schema type OutputSpecification: one output asked of a render: MIME type, encoding, delivery.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class OutputSpecification {
	private String mimeType;
	private String encoding;
	private AttachmentOutput outputLocation;

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setOutputLocation(AttachmentOutput outputLocation) {
		this.outputLocation = outputLocation;
	}
}
