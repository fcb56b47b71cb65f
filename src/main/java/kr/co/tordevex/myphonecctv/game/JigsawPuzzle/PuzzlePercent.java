package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import com.google.gson.annotations.Expose;

/**
 * 퍼즐별 진행율 저장용 클래스
 */
class PuzzlePercent {
	@Expose(serialize = true, deserialize = true)
	public String name = "";			//퍼즐 파일명

	@Expose(deserialize = true, serialize = true)
	public float percent = 0.0f;		//퍼즐로딩률

	@Expose(deserialize = true, serialize = true)
	public int total = 0;				//퍼즐 전체조각수

	@Expose(deserialize = true, serialize = true)
	public int override = 1000;			//데이터 버전정보
}
