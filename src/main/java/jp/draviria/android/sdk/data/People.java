package jp.draviria.android.sdk.data;

/**
 * The answer of /people/: {"status": true, "info": {"uuid", "nickname", "thumbnail_url", ...}}.
 */
public class People extends BaseNS {

    private Info info;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public static class Info extends BaseNS {
        private String uuid;
        private String nickname;
        private String thumbnail_url;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getThumbnail_url() {
            return thumbnail_url;
        }

        public void setThumbnail_url(String thumbnail_url) {
            this.thumbnail_url = thumbnail_url;
        }
    }
}
