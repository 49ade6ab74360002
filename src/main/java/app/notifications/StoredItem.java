package app.notifications;

/**
 * Plain mutable holder with no validation. Each field keeps its Java default (0, false or null)
 * until its setter is called.
 */
class StoredItem{
	public int getSize() {
		return size;
	}

	public int getKind() {
		return kind;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show up in this object.
	 */
	public byte[] getThumbnail() {
		return thumbnail;
	}

	public String getLabel() {
		return label;
	}

	public int getRank() {
		return rank;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getUrl() {
		return url;
	}

	public int getCount() {
		return count;
	}

	public byte[] getPayload() {
		return payload;
	}



	public String getBody() {
		return body;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * Stores the given array reference without copying it. The same applies to setPayload.
	 */
	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	
	public void setBody(String body) {
		this.body = body;
	}

	public void setSize(int size) {
		this.size = size;
	}

	private long timestamp;
	private int kind;
	private byte[] thumbnail;
	private String label;
	private int rank;
	private String title;
	private boolean enabled;
	private String author;
	private String url;
	private int count;
	private byte[] payload;
	private String body;
	private int size;

}
