/*
 * Callback contract: run a task with no, String or Double arguments, then report success and a
 * result object.
 */
package kr.co.tordevex.myphonecctv;

interface ArgsInterface {
	void execute();
    void execute(String... args);
    void execute(Double... args);
    void onResult(boolean success, Object result);
}
