/**
 * 角色档案：记录界面第 5 页显示的短文，每个角色一条。
 */
public final class Catalog {
    /**
     * Eight entries, one per character, like hasExtraLine.
     */
    public static String[] profiles = new String[]{
            "爱好：打牌、喝茶。", "爱好：逛街、打牌。", "爱好：下象棋。", "爱好：吃夜宵。",
            "爱好：炒股票。", "爱好：做生意。", "爱好：研究牌谱。", "爱好：行侠仗义。"};
    // Set for a character whose tab 0 shows one more line under its subtitle.
    public static boolean[] hasExtraLine = new boolean[8];
}
