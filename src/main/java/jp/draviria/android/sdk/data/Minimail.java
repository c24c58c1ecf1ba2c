/*
 * Holds one page of Minimail entries as mutable values, shaped like Board but with box and viewer
 * strings beside the paging numbers. Each Info carries id, flg and date strings, a title and a
 * body typed as Board.Info.Comment, and profile_from and profile_to typed as a Profile subclass
 * that adds type and status. Every field has a plain getter/setter pair with no checks or copying.
 */
package jp.draviria.android.sdk.data;

import java.util.List;

public class Minimail extends BaseNS {

    /**
     * getList returns the same List instance, so changes made through it alter this object. A null
     * list means it was never set.
     */
    private List<Info> list;
    private Integer page_now;
    private Integer max_page;
    /**
     * page_index is shared by reference, as in Board: the getter returns the stored array itself,
     * not a copy.
     */
    private Integer[] page_index;
    /**
     * box and viewer are free-form Strings. No set of allowed values is enforced here.
     */
    private String box;
    private String viewer;

    public void setList(List<Info> list) {
        this.list = list;
    }

    public List<Info> getList() {
        return list;
    }

    public Integer getPage_now() {
        return page_now;
    }

    public void setPage_now(Integer page_now) {
        this.page_now = page_now;
    }

    public Integer getMax_page() {
        return max_page;
    }

    public void setMax_page(Integer max_page) {
        this.max_page = max_page;
    }

    public Integer[] getPage_index() {
        return page_index;
    }

    public void setPage_index(Integer[] page_index) {
        this.page_index = page_index;
    }

    public String getBox() {
        return box;
    }

    public void setBox(String box) {
        this.box = box;
    }

    public String getViewer() {
        return viewer;
    }

    public void setViewer(String viewer) {
        this.viewer = viewer;
    }

    public static class Info extends BaseNS {
        private String app_id;
        private String title_id;
        private String body_id;
        private String template_id;
        private String storage_id;
        /**
         * read_flg_to and reply_flg_to are declared on one line but are two independent fields,
         * each with its own accessors.
         */
        private String read_flg_to, reply_flg_to;
        private String keep_flg_from;
        private String keep_flg_to;
        private String delete_flg_from;
        private String delete_flg_to;
        private String delete_flg;
        private String entry_date;
        private String last_update;
        private String minimail_id;

        /**
         * title and body reuse Board.Info.Comment, so each carries that class's content, src_name,
         * src_id, delete_flg and entry_date strings. Any change to that class changes these too.
         */
        private Board.Info.Comment title, body;

        /**
         * Profile here resolves to Minimail.Info.Profile, the nested subclass below, not to
         * Board.Info.Profile. So an instance of the Board.Info.Profile base class cannot be passed
         * to setProfile_from or setProfile_to.
         */
        private Profile profile_from, profile_to;

        public String getMinimail_id() {
            return minimail_id;
        }

        public void setMinimail_id(String minimail_id) {
            this.minimail_id = minimail_id;
        }

        public String getApp_id() {
            return app_id;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public String getTitle_id() {
            return title_id;
        }

        public void setTitle_id(String title_id) {
            this.title_id = title_id;
        }

        public String getBody_id() {
            return body_id;
        }

        public void setBody_id(String body_id) {
            this.body_id = body_id;
        }

        public String getTemplate_id() {
            return template_id;
        }

        public void setTemplate_id(String template_id) {
            this.template_id = template_id;
        }

        public String getStorage_id() {
            return storage_id;
        }

        public void setStorage_id(String storage_id) {
            this.storage_id = storage_id;
        }

        public String getRead_flg_to() {
            return read_flg_to;
        }

        public void setRead_flg_to(String read_flg_to) {
            this.read_flg_to = read_flg_to;
        }

        public String getReply_flg_to() {
            return reply_flg_to;
        }

        public void setReply_flg_to(String reply_flg_to) {
            this.reply_flg_to = reply_flg_to;
        }

        public String getKeep_flg_from() {
            return keep_flg_from;
        }

        public void setKeep_flg_from(String keep_flg_from) {
            this.keep_flg_from = keep_flg_from;
        }

        public String getKeep_flg_to() {
            return keep_flg_to;
        }

        public void setKeep_flg_to(String keep_flg_to) {
            this.keep_flg_to = keep_flg_to;
        }

        public String getDelete_flg_from() {
            return delete_flg_from;
        }

        public void setDelete_flg_from(String delete_flg_from) {
            this.delete_flg_from = delete_flg_from;
        }

        public String getDelete_flg_to() {
            return delete_flg_to;
        }

        public void setDelete_flg_to(String delete_flg_to) {
            this.delete_flg_to = delete_flg_to;
        }

        public String getDelete_flg() {
            return delete_flg;
        }

        public void setDelete_flg(String delete_flg) {
            this.delete_flg = delete_flg;
        }

        public String getEntry_date() {
            return entry_date;
        }

        public void setEntry_date(String entry_date) {
            this.entry_date = entry_date;
        }

        public String getLast_update() {
            return last_update;
        }

        public void setLast_update(String last_update) {
            this.last_update = last_update;
        }

        public Board.Info.Comment getTitle() {
            return title;
        }

        public void setTitle(Board.Info.Comment title) {
            this.title = title;
        }

        public Board.Info.Comment getBody() {
            return body;
        }

        public void setBody(Board.Info.Comment body) {
            this.body = body;
        }

        public Profile getProfile_from() {
            return profile_from;
        }

        public void setProfile_from(Profile profile_from) {
            this.profile_from = profile_from;
        }

        public Profile getProfile_to() {
            return profile_to;
        }

        public void setProfile_to(Profile profile_to) {
            this.profile_to = profile_to;
        }

        /**
         * Inherits every Board.Info.Profile field and accessor and adds type and status. It can
         * therefore stand wherever a Board.Info.Profile is expected.
         */
        public static class Profile extends Board.Info.Profile {
            /**
             * type is a primitive int, so unlike every other field here it defaults to 0 rather
             * than null. It therefore cannot show that no value was set.
             */
            private int type;
            private String status;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }
        }

    }
}
