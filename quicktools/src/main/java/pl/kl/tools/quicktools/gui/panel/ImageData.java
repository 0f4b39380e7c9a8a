/*
 * Plain holder of four fields with no checks; setData keeps the array passed in rather than a
 * copy, so later changes to that array show through.
 */
package pl.kl.tools.quicktools.gui.panel;

/**
 * Image bytes with their mime type, extension and source file name.
 */
public class ImageData {

	/**
	 * Encoded file bytes, which ImagePanel decodes when it loads them.
	 */
	private byte[] data;
	private String mimeType;
	private String extension;
	private String fileName;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
