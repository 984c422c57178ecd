package jp.valbemex.brs.saveslot;

import org.json.JSONObject;

/**
 * Everything SaveSlotActivity needs from the game: slot count, per-slot contents, and callbacks
 * for selection and closing. Indexes are list positions starting at 0.
 */
public interface SaveSlotDatasource {
	/**
	 * セーブスロットの数
	 * @return セーブスロットの数
	 */
	public int numberOfSlots();

	/**
	 * セーブスロットの最大数
	 * @return セーブスロットの最大数
	 */
	public int maxNumberOfSlots();

	/**
	 * 選択されたセーブスロットにデータがあるか（上書きか、新規保存か）
	 * @param index セーブスロットのインデックス
	 * @return 選択されたセーブスロットにデータがあるか
	 */
	public boolean isSaveDataExistsAtIndex(int index);

	/**
	 * セーブスロットの削除、復帰で共通のデータを取得する
	 * @param index セーブスロットのインデックス
	 * @return (JSONObject): {タイトルの文字列, 分岐先の文字列, セーブスロットの状態を復元できるデータ}
	 */
	public JSONObject contentAtIndex(int index);

	/**
	 * セーブスロットが選択された時の処理
	 * @param index 選択されたセーブスロットのインデックス
	 */
	public void saveSlotSelected(int index);

	/**
	 * セーブスロット画面が閉じる時に呼ばれる
	 * @param isSlotSelected セーブスロットが選択されたか
	 */
	public void saveSlotDidDismissed(boolean isSlotSelected);
}
