// Stand-in for the platform's content repository web service client: an Axis Stub over the files in
// <qualara.data.dir>/repository (items by path or by id, the MD5 hex of the path; one version each,
// marker "1", label "LATEST") and the credential definitions in <qualara.data.dir>/credentials.
// It checks the caller's security token first; getFile delivers the bytes as attachment 0.
package com.qualara.repository;

import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.MimeType;
import com.qualara.repository.schema.RepositoryResource;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.ResourceIdentifier;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.ResourceSpecifier;
import com.qualara.repository.schema.Version;
import com.qualara.repository.schema.types.DeliveryType;
import com.qualara.repository.schema.types.HierarchyType;
import com.qualara.security.token.SecurityToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;

public class ContentRepositoryStub extends Stub implements ContentRepository
{
	private static final String MARKER = "1";
	private static final String LABEL = "LATEST";

	private Object[] attachments = new Object[0];

	public ContentRepositoryStub(SecurityToken token)
	{
		if (token != null) {
			token.updateServiceSecurity(this);
		}
	}

	public ResourceSpecifier getResource(IdentificationSpecifier specifier) throws RepositoryException
	{
		checkToken();
		ResourceIdentifier identifier = specifier.getIdentifier();
		String path = pathOf(identifier);
		findFile(specifier);
		RepositoryResource resource;
		if (isCredential(identifier)) {
			resource = new RepositoryResource();
		}
		else {
			com.qualara.repository.schema.File file = new com.qualara.repository.schema.File();
			file.setMimeType(new MimeType(RepositoryFiles.mimeTypeOf(path)));
			resource = file;
		}
		ResourcePath resourcePath = new ResourcePath();
		resourcePath.setValue(path);
		resourcePath.setHierarchyType(isCredential(identifier) ? HierarchyType.CREDENTIAL : HierarchyType.FOLDER);
		resource.setResourcePath(resourcePath);
		return new ResourceSpecifier(resource);
	}

	public void getFile(IdentificationSpecifier specifier, DeliveryType deliveryType, Object options) throws RepositoryException
	{
		checkToken();
		attachments = new Object[0];
		File file = findFile(specifier);
		final byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		}
		catch (IOException e) {
			throw new RepositoryDatabaseException("Cannot read " + file + ": " + e);
		}
		String mime = isCredential(specifier.getIdentifier()) ? "text/xml" : RepositoryFiles.mimeTypeOf(pathOf(specifier.getIdentifier()));
		final String type = mime != null ? mime : "application/octet-stream";
		final String name = file.getName();
		AttachmentPart part = new AttachmentPart(new DataHandler(new DataSource() {
			public InputStream getInputStream()
			{
				return new ByteArrayInputStream(bytes);
			}

			public OutputStream getOutputStream() throws IOException
			{
				throw new IOException("read only");
			}

			public String getContentType()
			{
				return type;
			}

			public String getName()
			{
				return name;
			}
		}));
		part.setContentId("0");
		attachments = new Object[] { part };
	}

	/** The attachments of the last getFile call. */
	public Object[] getAttachments()
	{
		// Axis-generated stubs refresh their attachments from every response, but here only
		// getFile sets them, so after getResource this still returns those of the last getFile,
		// and after a getFile that fails it returns an empty array.
		return attachments;
	}

	private void checkToken() throws ResourceAuthorizationException
	{
		SecurityToken token = SecurityToken.of(this);
		if (token == null || !token.isValid()) {
			throw new ResourceAuthorizationException("The user " + (token == null ? null : token.getUsername()) + " is not authorized");
		}
	}

	private static boolean isCredential(ResourceIdentifier identifier)
	{
		return identifier instanceof ResourcePath && ((ResourcePath)identifier).getHierarchyType() == HierarchyType.CREDENTIAL;
	}

	/** The item's path, or for a credential definition its name; null if the id is unknown. */
	private static String pathOf(ResourceIdentifier identifier)
	{
		if (identifier instanceof ResourceID) {
			return RepositoryFiles.pathOfId(identifier.getValue());
		}
		return identifier == null ? null : identifier.getValue();
	}

	private static File findFile(IdentificationSpecifier specifier) throws ResourceNotFoundException
	{
		ResourceIdentifier identifier = specifier.getIdentifier();
		String path = pathOf(identifier);
		File file = null;
		if (path != null && isCredential(identifier)) {
			File candidate = new File(new File(System.getProperty("qualara.data.dir", "stubs/data"), "credentials"), path + ".xml");
			file = path.contains("/") || path.contains("\\") || !candidate.isFile() ? null : candidate;
		}
		else if (path != null) {
			file = RepositoryFiles.fileOf(path);
		}
		if (file == null) {
			throw new ResourceNotFoundException("No item " + (identifier == null ? null : identifier.getValue()));
		}
		Version version = specifier.getVersion();
		if (version != null && ((version.getMarker() != null && !MARKER.equals(version.getMarker()))
				|| (!version.getLabels().isEmpty() && !version.getLabels().contains(LABEL)))) {
			throw new ResourceNotFoundException("No version " + version.getMarker() + " " + version.getLabels() + " of " + path);
		}
		return file;
	}
}
