/*
 * Plain mutable record with a getter and a setter for each of its thirteen fields and no checks of
 * any kind. The byte arrays are stored and returned as the same array objects, so changes made by
 * a caller show up in this object.
 */
package app.notifications;

class StoredItem{
	public int getSendState() {
		return sendState;
	}

	public int getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getThumbnail() {
		return thumbnail;
	}

	public String getLabel() {
		return label;
	}

	public int getUnreadMark() {
		return unreadMark;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAuthor() {
		return author;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the stored array itself, so writing to it changes this record.
	 */
	public byte[] getPayload() {
		return payload;
	}



	public String getKey() {
		return key;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setUnreadMark(int unreadMark) {
		this.unreadMark = unreadMark;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Keeps the caller's array by reference, and null is accepted.
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	
	public void setKey(String key) {
		this.key = key;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	private long timestamp;
	private int id;
	private byte[] thumbnail;
	private String label;
	private int unreadMark;
	private String packageName;
	private boolean enabled;
	private String author;
	private String text;
	private int type;
	private byte[] payload;
	private String key;
	private int sendState;

}
