/*
 * Plain data holder with number, count, date, size, directory and selection flags and a name, all
 * starting at zero, false or empty.
 */
package kr.co.tordevex.myphonecctv.server;

public class classExplorer
{
	public int nNo = 0;
	public int count = 0;
	public long date = 0;
	public long fileSize = 0;
	public boolean isDirectory = false;
	public boolean isSelected = false;
	public String name = "";

	public classExplorer(){}
}
