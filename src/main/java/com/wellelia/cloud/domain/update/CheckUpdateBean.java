/*
 * Holds one update-check result (app details, download URL, hashes, version strings and codes, and
 * a list of ModuleBean entries) as a mutable bean that is filled by setters or rebuilt from an
 * Android Parcel. writeToParcel writes the fields in a fixed order, and the Parcel constructor
 * reads them back in that same order, so the two must always change together. CREATOR is the hook
 * through which Android rebuilds an instance. ModuleBean repeats the same pattern for each module
 * and travels inside the parent's list.
 */
package com.wellelia.cloud.domain.update;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is a plain value with a getter and setter and no validation, so nulls and empty
 * strings pass through unchanged.
 */
public class CheckUpdateBean implements Parcelable {

    private String sysname;
    private String apptype;
    private String appname;
    private String appver;
    private String sys_hash;
    private String url;
    private String package_hash;
    private String version;
    private String min_version;
    private String release_date;
    private String filesize;
    private String upgrade_content;
    /**
     * The two ints are written after all twelve strings, so in the Parcel min_version_code is the
     * 13th value and version_code the 14th.
     */
    private int min_version_code;
    private int version_code;
    /**
     * Null after the no-argument constructor until setModule is called; the Parcel constructor
     * always replaces it with a new ArrayList.
     */
    private List<ModuleBean> module;

    /**
     * Leaves every String and the list null and both ints 0.
     */
    public CheckUpdateBean() {

    }

    public String getAppname() {
        return appname;
    }

    public String getApptype() {
        return apptype;
    }

    public String getAppver() {
        return appver;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getMin_version() {
        return min_version;
    }

    public int getMin_version_code() {
        return min_version_code;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this bean.
     */
    public List<ModuleBean> getModule() {
        return module;
    }

    public String getPackage_hash() {
        return package_hash;
    }

    public String getRelease_date() {
        return release_date;
    }

    public String getSys_hash() {
        return sys_hash;
    }

    public String getSysname() {
        return sysname;
    }

    public String getUpgrade_content() {
        return upgrade_content;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setApptype(String apptype) {
        this.apptype = apptype;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public void setMin_version(String min_version) {
        this.min_version = min_version;
    }

    public void setMin_version_code(int min_version_code) {
        this.min_version_code = min_version_code;
    }

    /**
     * Keeps the caller's list reference as given; no copy is made.
     */
    public void setModule(List<ModuleBean> module) {
        this.module = module;
    }

    public void setPackage_hash(String package_hash) {
        this.package_hash = package_hash;
    }

    public void setRelease_date(String release_date) {
        this.release_date = release_date;
    }

    public void setSys_hash(String sys_hash) {
        this.sys_hash = sys_hash;
    }

    public void setSysname(String sysname) {
        this.sysname = sysname;
    }

    public void setUpgrade_content(String upgrade_content) {
        this.upgrade_content = upgrade_content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    @Override
    public int describeContents() {
        // 0 means none of the flattened contents is a file descriptor needing special handling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout: each read in CheckUpdateBean(Parcel) takes the next
        // value. Adding a field in only one place shifts every later field; for example, a new
        // string written before url would make url read the value meant for package_hash.
        dest.writeString(this.sysname);
        dest.writeString(this.apptype);
        dest.writeString(this.appname);
        dest.writeString(this.appver);
        dest.writeString(this.sys_hash);
        dest.writeString(this.url);
        dest.writeString(this.package_hash);
        dest.writeString(this.version);
        dest.writeString(this.min_version);
        dest.writeString(this.release_date);
        dest.writeString(this.filesize);
        dest.writeString(this.upgrade_content);
        dest.writeInt(this.min_version_code);
        dest.writeInt(this.version_code);
        // writeList stores each ModuleBean together with its class name, which is why the reading
        // side needs a class loader that can find ModuleBean.
        dest.writeList(this.module);
    }

    /**
     * Only the CREATOR below calls this, and it must consume values in exactly the order
     * writeToParcel produced them.
     */
    protected CheckUpdateBean(Parcel in) {
        this.sysname = in.readString();
        this.apptype = in.readString();
        this.appname = in.readString();
        this.appver = in.readString();
        this.sys_hash = in.readString();
        this.url = in.readString();
        this.package_hash = in.readString();
        this.version = in.readString();
        this.min_version = in.readString();
        this.release_date = in.readString();
        this.filesize = in.readString();
        this.upgrade_content = in.readString();
        this.min_version_code = in.readInt();
        this.version_code = in.readInt();
        // readList adds into a list it is given rather than returning one, hence the fresh
        // ArrayList.
        this.module = new ArrayList<>();
        // ModuleBean's class loader lets readList locate ModuleBean.CREATOR when rebuilding each
        // element.
        in.readList(this.module, ModuleBean.class.getClassLoader());
    }

    /**
     * Android looks up this public static field named CREATOR to unparcel the class;
     * createFromParcel delegates to the protected constructor.
     */
    public static final Creator<CheckUpdateBean> CREATOR = new Creator<CheckUpdateBean>() {
        @Override
        public CheckUpdateBean createFromParcel(Parcel source) {
            return new CheckUpdateBean(source);
        }

        @Override
        public CheckUpdateBean[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new CheckUpdateBean[size];
        }
    };


    /**
     * One module's name, hash, version, URL, release date, size and update text. It has no nested
     * objects, so its Parcel form is just eight strings.
     */
    public static class ModuleBean implements Parcelable {

        private String module_name;
        private String module_hash;
        private String version;
        private String package_hash;
        private String module_url;
        private String release_date;
        private String filesize;
        private String update_content;

        public String getFilesize() {
            return filesize;
        }

        public String getModule_hash() {
            return module_hash;
        }

        public String getModule_name() {
            return module_name;
        }

        public String getModule_url() {
            return module_url;
        }

        public String getPackage_hash() {
            return package_hash;
        }

        public String getRelease_date() {
            return release_date;
        }

        public String getUpdate_content() {
            return update_content;
        }

        public String getVersion() {
            return version;
        }

        public void setFilesize(String filesize) {
            this.filesize = filesize;
        }

        public void setModule_hash(String module_hash) {
            this.module_hash = module_hash;
        }

        public void setModule_name(String module_name) {
            this.module_name = module_name;
        }

        public void setModule_url(String module_url) {
            this.module_url = module_url;
        }

        public void setPackage_hash(String package_hash) {
            this.package_hash = package_hash;
        }

        public void setRelease_date(String release_date) {
            this.release_date = release_date;
        }

        public void setUpdate_content(String update_content) {
            this.update_content = update_content;
        }

        public void setVersion(String version) {
            this.version = version;
        }


        /**
         * All eight fields start null.
         */
        public ModuleBean() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same order as the reads in ModuleBean(Parcel); the two sequences must stay in step.
            dest.writeString(this.module_name);
            dest.writeString(this.module_hash);
            dest.writeString(this.version);
            dest.writeString(this.package_hash);
            dest.writeString(this.module_url);
            dest.writeString(this.release_date);
            dest.writeString(this.filesize);
            dest.writeString(this.update_content);
        }

        /**
         * Reached through ModuleBean.CREATOR, which the parent's readList uses for each list
         * element.
         */
        protected ModuleBean(Parcel in) {
            this.module_name = in.readString();
            this.module_hash = in.readString();
            this.version = in.readString();
            this.package_hash = in.readString();
            this.module_url = in.readString();
            this.release_date = in.readString();
            this.filesize = in.readString();
            this.update_content = in.readString();
        }

        /**
         * Same role as the outer CREATOR, for single ModuleBean values.
         */
        public static final Creator<ModuleBean> CREATOR = new Creator<ModuleBean>() {
            @Override
            public ModuleBean createFromParcel(Parcel source) {
                return new ModuleBean(source);
            }

            @Override
            public ModuleBean[] newArray(int size) {
                return new ModuleBean[size];
            }
        };
    }
}
