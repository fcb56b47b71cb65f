/*
 * Groups a path, one classRtspPlay and two lists; the constructor creates all three, so they start
 * non-null and the lists empty.
 */
package kr.co.tordevex.myphonecctv.server;

import java.util.ArrayList;
import java.util.List;

class classRtspHistory
{
	public String filePath = "";

	public classRtspPlay rtspPlay = null;
	public List<classRtspFolder> list_folder = null;
	public List<classRtspData> list_data = null;

	public classRtspHistory()
	{
		rtspPlay = new classRtspPlay();
		list_folder = new ArrayList<>();
		list_data = new ArrayList<>();
	}
}
