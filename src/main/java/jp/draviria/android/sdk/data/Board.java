/*
 * Holds one page of board entries as plain mutable values. Board carries the list of Info entries
 * together with paging numbers. Each Info carries id, flg and date strings, a nested Comment, and
 * two Profile objects. Every field has a getter/setter pair with no validation, copying or
 * conversion, so each value reads back exactly as set and stays null until set. Minimail reuses
 * Info.Comment and extends Info.Profile, so renaming or retyping a member here also changes those
 * types.
 */
package jp.draviria.android.sdk.data;

import java.util.List;

/**
 * The list and the paging fields are independent. Nothing here checks that page_now lies within
 * max_page, or that page_index matches either of them.
 */
public class Board extends BaseNS {

    /**
     * getList hands back this same List instance, so adding or removing entries through it changes
     * this Board. A null list means none was set, which differs from an empty one.
     */
    private List<Info> list;
    /**
     * page_now is a boxed Integer, so an unset page stays null. Unboxing it while it is null, as
     * in int p = board.getPage_now(), throws NullPointerException.
     */
    private Integer page_now;
    private Integer max_page;
    /**
     * The array is stored and returned as the same reference with no copy. After writing
     * getPage_index()[0] = 2, every later caller of getPage_index sees 2.
     */
    private Integer[] page_index;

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

    /**
     * Info is one entry of the list. All its scalar values are Strings, including the ids, the
     * date values and the flg values, so any numeric or date meaning is left to the caller to
     * parse.
     */
    public static class Info extends BaseNS {
        private String app_id;
        private String resource_id;
        private String read_scope;
        private String sort_no;
        private String storage_id;
        /**
         * The keep and delete values come as from/to pairs beside a single delete_flg. Each is
         * stored on its own, and nothing here keeps them consistent with one another.
         */
        private String keep_flg_from;
        private String keep_flg_to;
        private String delete_flg_from;
        private String delete_flg_to;
        private String delete_flg;
        private String entry_date;
        private String last_update;
        private String message_id;
        private String comment_id;
        /**
         * Nested objects are held by reference. The setters keep the caller's instance, so later
         * changes to that instance show through this Info.
         */
        private Comment comment;
        /**
         * Both sides use the same Profile type. Minimail.Info declares its own profile fields
         * typed as a subclass of it, not as these.
         */
        private Profile profile_from;
        private Profile profile_to;

        public String getMessage_id() {
            return message_id;
        }

        public void setMessage_id(String message_id) {
            this.message_id = message_id;
        }

        public String getApp_id() {
            return app_id;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public String getComment_id() {
            return comment_id;
        }

        public void setComment_id(String comment_id) {
            this.comment_id = comment_id;
        }

        public String getStorage_id() {
            return storage_id;
        }

        public void setStorage_id(String storage_id) {
            this.storage_id = storage_id;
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

        public Comment getComment() {
            return comment;
        }

        public void setComment(Comment comment) {
            this.comment = comment;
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

        public String getResource_id() {
            return resource_id;
        }

        public void setResource_id(String resource_id) {
            this.resource_id = resource_id;
        }

        public String getRead_scope() {
            return read_scope;
        }

        public void setRead_scope(String read_scope) {
            this.read_scope = read_scope;
        }

        public String getSort_no() {
            return sort_no;
        }

        public void setSort_no(String sort_no) {
            this.sort_no = sort_no;
        }

        /**
         * Comment is also used by Minimail.Info for both its title and its body. A field added or
         * renamed here therefore appears in both of those places as well.
         */
        public static class Comment extends BaseNS {
            private String content_id;
            private String src_name;
            private String src_id;
            private String content;
            private String delete_flg;
            private String entry_date;
            private String last_updateprivate;

            public String getContent_id() {
                return content_id;
            }

            public void setContent_id(String content_id) {
                this.content_id = content_id;
            }

            public String getSrc_name() {
                return src_name;
            }

            public void setSrc_name(String src_name) {
                this.src_name = src_name;
            }

            public String getSrc_id() {
                return src_id;
            }

            public void setSrc_id(String src_id) {
                this.src_id = src_id;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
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

            public String getLast_updateprivate() {
                return last_updateprivate;
            }

            public void setLast_updateprivate(String last_updateprivate) {
                this.last_updateprivate = last_updateprivate;
            }
        }

        /**
         * Unlike the other nested types here, Profile does not extend BaseNS.
         * Minimail.Info.Profile extends it and adds type and status, so its fields are shared with
         * that class.
         */
        public static class Profile {
            private String uuid;
            private String nickname;
            private String gender;
            private String date_of_birth;
            /**
             * age is a String held apart from date_of_birth. Nothing here derives one from the
             * other, so the two can disagree.
             */
            private String age;
            private String about_me;
            /**
             * thumbnail_url and thumbnails_id are two separate Strings, each set on its own.
             * Setting one never fills in or clears the other.
             */
            private String thumbnail_url;
            private String thumbnails_id;
            private String blood_type;
            private String delete_flg;
            private String addresses_id;
            private String entry_date;
            private String last_update;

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

            public String getGender() {
                return gender;
            }

            public void setGender(String gender) {
                this.gender = gender;
            }

            public String getAddresses_id() {
                return addresses_id;
            }

            public void setAddresses_id(String addresses_id) {
                this.addresses_id = addresses_id;
            }

            public String getDate_of_birth() {
                return date_of_birth;
            }

            public void setDate_of_birth(String date_of_birth) {
                this.date_of_birth = date_of_birth;
            }

            public String getAbout_me() {
                return about_me;
            }

            public void setAbout_me(String about_me) {
                this.about_me = about_me;
            }

            public String getThumbnail_url() {
                return thumbnail_url;
            }

            public void setThumbnail_url(String thumbnail_url) {
                this.thumbnail_url = thumbnail_url;
            }

            public String getThumbnails_id() {
                return thumbnails_id;
            }

            public void setThumbnails_id(String thumbnails_id) {
                this.thumbnails_id = thumbnails_id;
            }

            public String getBlood_type() {
                return blood_type;
            }

            public void setBlood_type(String blood_type) {
                this.blood_type = blood_type;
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

            public String getAge() {
                return age;
            }

            public void setAge(String age) {
                this.age = age;
            }
        }
    }
}
