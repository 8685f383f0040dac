/*
 * Mutable holder for one photo's metadata, including path data, ids, title, dates, size,
 * orientation and bucket. Every field except the selection flag is a string. The constructors,
 * getters and setters only store and return values, with no checks or conversions, and toString
 * prints every field for logging.
 */
package app.data;

public class PhotoModel {

	private String data;

	private String id;
	private String title;

	private String thumId;

	private String dateTaken;

	private String size;

	private String dataAdded;

	private String orientation;

	/**
	 * Selection state kept with the photo itself; a new instance starts unselected.
	 */
	private boolean selected = false;

	private String bucketId;
	private String bucketName;

	/**
	 * Fills only id and thumId, so every other string field stays null until its setter is called.
	 */
	public PhotoModel(String id, String thumId) {
		this.id = id;
		this.thumId = thumId;
	}

	public String getBucketId() {
		return bucketId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getData() {
		return data;
	}

	public String getDataAdded() {
		return dataAdded;
	}

	public String getDateTaken() {
		return dateTaken;
	}

	public String getId() {
		return id;
	}

	public String getOrientation() {
		return orientation;
	}

	public String getSize() {
		return size;
	}

	public String getThumId() {
		return thumId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setDataAdded(String dataAdded) {
		this.dataAdded = dataAdded;
	}

	public void setDateTaken(String dateTaken) {
		this.dateTaken = dateTaken;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setThumId(String thumId) {
		this.thumId = thumId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Prints each field in declaration order, with unset fields shown as "null". The selection
	 * flag appears under the label isSelected.
	 */
	@Override
	public String toString() {
		return "PhotoModel [data=" + data + ", id=" + id + ", title=" + title
				+ ", thumId=" + thumId + ", dateTaken=" + dateTaken + ", size="
				+ size + ", dataAdded=" + dataAdded + ", orientation="
				+ orientation + ", isSelected=" + selected + ", bucketId="
				+ bucketId + ", bucketName=" + bucketName + "]";
	}

	/**
	 * Leaves every string field null and selected false, so all values must then be supplied
	 * through setters.
	 */
	public PhotoModel() {
		super();

	}

}
