/*
 * Bean for the profile answer: setInfo receives the decoded info object and getInfo hands it out,
 * null until set.
 */
package jp.draviria.android.sdk.data;

/**
 * The answer of /people/: {"status": true, "info": {"uuid", "nickname", "thumbnail_url", ...}}, the
 * viewer's profile in the same shape as a board entry's.
 */
public class People extends BaseNS {

    private Board.Info.Profile info;

    public Board.Info.Profile getInfo() {
        return info;
    }

    public void setInfo(Board.Info.Profile info) {
        this.info = info;
    }
}
