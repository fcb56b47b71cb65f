/*
 * Plain holder whose date and count are kept as strings, with every text field starting empty.
 */
package kr.co.tordevex.myphonecctv.server;

class classRtspFolder
{
	public int nNo = 0;
	public String date = "";
	public String count = "";
	public String name = "";
	public classRtspFolder(){}
}
