package zaltano.util;

import com.velrevia.content.VelreViaDefines.HI_P2P_FILE_INFO;

/**
 * One record file on a camera: its name, its start time as yyyy-MM-dd HH:mm:ss, its size, and
 * for HD cameras the file entry it came from.
 */
public class RecordFile {
	private final String name;
	private final String startTime;
	private final int size;
	private HI_P2P_FILE_INFO fileInfo;

	public RecordFile(String name, String startTime, int size) {
		this.name = name;
		this.startTime = startTime;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getStartTimeString() {
		return startTime;
	}

	public int getSize() {
		return size;
	}

	public HI_P2P_FILE_INFO getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(HI_P2P_FILE_INFO fileInfo) {
		this.fileInfo = fileInfo;
	}
}
