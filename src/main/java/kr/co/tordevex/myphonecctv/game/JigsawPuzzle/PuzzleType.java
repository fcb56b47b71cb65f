package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

/**
 * 공통 정수형 타입 클래스
 */
class PuzzleType {
	/**
	 * Tab and Blank are negatives so a neighbour's edge is the value times -1. None, used as flip
	 * 0, gives a straight edge.
	 */
	public static final int None = 0; //기본값 : 없음
	public static final int Tab = 1;  //Tab방향 : 볼록한 곳
	public static final int Blank = -1;//Blank방향 : 오목한 곳
}
