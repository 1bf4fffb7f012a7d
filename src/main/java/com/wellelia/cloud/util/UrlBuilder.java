package com.wellelia.cloud.util;

import android.net.Uri;

import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;

import java.net.URLEncoder;

public class UrlBuilder {

    public static String buildOnlineCheckUrl(PcsInfo pcsInfo) {
        // The current millisecond time in p gives each online check a different URL.
        return "http://" + pcsInfo.getLoip() + ":" + AppPreferences.getInstance().getPipePort() + "/ars/isonline.html?p=" + System.currentTimeMillis() + "&dveid=" + pcsInfo.getHardwareId() + "&task=getinfo";
    }

    public static String buildDeviceUrl(DeviceBean.Device device) {
        return "http://" + device.loip + ":" + AppPreferences.getInstance().getPipePort();
    }

    public static String buildFileUrl(DeviceBean.Device arsDevice, String path) {
        // Port "80" is left out so the scheme default applies; any other value, such as "8080",
        // becomes ":8080". This URL uses the device's own loport, not the pipe port.
        String loport = "80".equals(arsDevice.loport) ? "" : ":" + arsDevice.loport;
        return "http://" + arsDevice.loip + loport + "/disk/showfile.html?path=" + Uri.encode(path) + "&sessionid=" + BackupPreferences.getInstance().getUserSession() + "&dveid=" + arsDevice.hardware_id;
    }

    /**
     * 调用本地pipe显示文件
     *
     * @param path       需要播放语音/查看的文件路径
     * @param androidpid android设备的id#，一个设备只需一个此id作为标识，设备不能重复
     * @return 返回本地代理url
     */
    public static String buildLocalProxyUrl(DeviceBean.Device device, String path, String androidpid) {
        return buildDeviceFileUrl("http://127.0.0.1:" + AppPreferences.getInstance().getPipePort(), device,
                path, androidpid);
    }


    /**
     * 获取设备图片列表
     *
     * @param path       需要获取列表的文件路径
     * @param androidpid android设备的id#，一个设备只需一个此id作为标识，设备不能重复
     * @return 返回本地代理url
     */
    public static String buildImageListUrl(DeviceBean.Device device, String path, String androidpid, int sortflag) {
        // type is fixed at 1 here, while buildDeviceImageListUrl sends 2 together with
        // level=smart.
        int type;
        type = 1;
        return "http://" + device.loip
                + ":" + AppPreferences.getInstance().getPipePort() + "/disk/files.html?explorer=image"
                + "&path=" + Uri.encode(path)
                + "&type=" + type
                + "&uid=" + BackupPreferences.getInstance().getUserId()
                + "&category=" + sortflag
                + "&dveid=" + device.hardware_id
                + "&androidflag=" + Md5Util.md5(androidpid)
                + "&sessionid=" + BackupPreferences.getInstance().getUserSession();
    }

    /**
     * Moves fullPath from the item's source root onto its full path. With srcRootPath "/a/b/" and
     * fullPath "/a/b/c.jpg", the root trims to "/a/b", the remainder is "/c.jpg", and the result
     * is getFullPath() + "/c.jpg". Only the root's length is used; whether fullPath really begins
     * with that root is not checked.
     */
    public static String buildFullPath(FileList.DataBean dataBean, String fullPath) {
        String deviceRoot = dataBean.getSrcRootPath();
        if (deviceRoot.endsWith("/")) {
            deviceRoot = deviceRoot.substring(0, deviceRoot.length() - 1);
        }
        String relativePath = fullPath.substring(deviceRoot.length());
        return dataBean.getFullPath() + relativePath;
    }

    /**
     * Encodes each slash-separated segment on its own so the slashes survive, then turns the
     * form-encoding '+' for spaces into %20. For example, "/my docs/a" splits into "", "my docs"
     * and "a", and becomes "/my%20docs/a". A literal '+' in a name is encoded as %2B first, so it
     * is not affected. Trailing slashes are dropped by split. An input such as "/" yields no
     * segments and therefore null.
     */
    private static String encodePath(String path) {
        String[] segments = path.split("/");
        String result = null;
        for (String segment : segments) {
            if (result == null)
                result = URLEncoder.encode(segment);
            else
                result += "/" + URLEncoder.encode(segment);
        }
        if (result == null)
            return null;
        return result.replaceAll("\\+", "%20");
    }

    private static String buildDeviceFileUrl(String host, DeviceBean.Device device,
                                             String path, String androidpid) {
        String url = "";
        // Without login or a pcs id no URL is built, and "" is returned.
        if (AppPreferences.getInstance().isLoggedIn() && AccountPreferences.getInstance().hasPcsId()) {
            String hardwareId = device.hardware_id;
            if (path.startsWith("/*")) {
                if (path.startsWith("/*public*/")) {
                    String FamilyCircle = BackupPreferences.getInstance().getSessionBean().getDirinfo().getFamily_circle();
                    String fullPath = host + FamilyCircle + "/" + encodePath(path.replaceFirst("/\\*public\\*/", ""));
                    return String.format("%1$s?dveid=%2$s", fullPath, hardwareId) + "&level=original";
                } else if (path.startsWith("/*usb-")) {
                    String fullPath = host + encodePath(path.replaceFirst("\\*usb-", "usb/").replaceFirst("\\*", ""));
                    return String.format("%1$s?dveid=%2$s", fullPath, hardwareId) + "&level=original";
                }
            }
            // other paths are resolved under the user's home directory
            String userHome = BackupPreferences.getInstance().getSessionBean().getDirinfo().getUser_home();
            // The encoded path keeps its leading slash and is appended straight to userHome, so
            // "/a b.txt" adds "/a%20b.txt".
            String fullPath = host + userHome + encodePath(path);
            url = String.format("%1$s?dveid=%2$s", fullPath, hardwareId) + "&androidflag="
                    + Md5Util.md5(androidpid) + "&level=original";
        }
        return url;
    }

    /**
     * 查看分享文件
     *
     * @param shareId 分享圈id
     * @param path    分享文件路径
     * @return 返回本地代理url
     */
    public static String buildShareUrl(String shareId, String path) {
        // Same URL as a download URL with operate=read.
        return buildShareDownloadUrl(shareId, path, false);
    }

    /**
     * 查看分享文件
     *
     * @param shareId    分享圈id
     * @param path       分享文件路径
     * @param androidpid android设备的id#，一个设备只需一个此id作为标识，设备不能重复
     * @return 返回本地代理url
     */
    public static String buildShareReadUrl(String shareId, String path, String androidpid) {
        // path is URL-encoded before it is appended.
        return "http://127.0.0.1:" + AppPreferences.getInstance().getPipePort()
                + "/disk/showfile.html?is_share=1"
                + "&uid=" + AccountPreferences.getInstance().getUserId()
                + "&token=" + AccountPreferences.getInstance().getShareCircleToken()
                + "&path=" + Uri.encode(path)
                + "&dveid=" + shareId
                + "&androidflag=" + Md5Util.md5(androidpid)
                + "&level=original"
                + "&operate=read";
    }

    /**
     * 获取此分享圈列表图片
     *
     * @param dveid      目标设备的id
     * @param path       需要获取列表的文件路径
     * @param androidpid android设备的id#，一个设备只需一个此id作为标识，设备不能重复
     * @return 返回本地代理url
     */
    public static String buildShareImageListUrl(String dveid, String path, String androidpid, int sortflag) {
        // The uid here comes from getLastArsUid(), not from the account preferences used by the
        // single-file share URLs.
        return "http://127.0.0.1:" + AppPreferences.getInstance().getPipePort()
                + "/disk/files.html?explorer=image"
                + "&path=" + Uri.encode(path)
                + "&type=1"
                + "&uid=" + AppPreferences.getInstance().getLastArsUid()
                + "&category=" + sortflag
                + "&dveid=" + dveid
                + "&androidflag=" + Md5Util.md5(androidpid)
                + "&is_share=1";
    }

    /**
     * 获取此分享圈文件
     *
     * @param shareId  分享圈id
     * @param path     分享文件路径
     * @param download 是否下载文件，true:需要下载 false:阅读文件
     * @return 返回本地代理url
     */
    public static String buildShareDownloadUrl(String shareId, String path, boolean download) {
        // path is URL-encoded before it is appended. download picks operate=download, otherwise
        // operate=read.
        return "http://127.0.0.1:" + AppPreferences.getInstance().getPipePort()
                + "/disk/showfile.html?is_share=1"
                + "&uid=" + AccountPreferences.getInstance().getUserId()
                + "&token=" + AccountPreferences.getInstance().getShareCircleToken()
                + "&path=" + Uri.encode(path)
                + "&dveid=" + shareId
                + "&operate=" + (download ? "download" : "read");
    }

    /**
     * 远程获取文件
     *
     * @param path 文件路径
     * @return 返回本地代理url
     */
    public static String buildDeviceShowUrl(DeviceBean.Device device, String path) {
        // The device argument supplies only the host. The dveid comes from the device stored in
        // BackupPreferences, and androidpid is passed as "".
        return buildDeviceFileUrl("http://" + device.loip + ":" + AppPreferences.getInstance().getPipePort(),
                BackupPreferences.getInstance().getDevice(), path, "");
    }

    /**
     * 远程获取设备图片列表
     *
     * @param path 被浏览的目录路径
     * @return 显示图片url
     */
    public static String buildDeviceImageListUrl(DeviceBean.Device device, String path, String androidpid, int sortflag) {
        int type;
        type = 2;
        return "http://" + device.loip
                + ":" + AppPreferences.getInstance().getPipePort() + "/disk/files.html?explorer=image"
                + "&path=" + Uri.encode(path)
                + "&type=" + type
                + "&level=smart"
                + "&uid=" + BackupPreferences.getInstance().getUserId()
                + "&category=" + sortflag
                + "&dveid=" + device.hardware_id
                + "&androidflag=" + Md5Util.md5(androidpid)
                + "&sessionid=" + BackupPreferences.getInstance().getUserSession();
    }

    /**
     * 远程获取文件
     *
     * @param path 文件路径
     * @return 返回本地代理url
     */
    public static String buildShowUrl(String ip, String path) {
        // Uses port 80 on the given ip instead of the pipe port. Everything else follows the same
        // path as the device show URL.
        return buildDeviceFileUrl("http://" + ip + ":80",
                BackupPreferences.getInstance().getDevice(), path, "");
    }

    /**
     * 获取此分享圈列表图片
     *
     * @param dveid      目标设备的id
     * @param path       需要获取列表的文件路径
     * @param androidpid android设备的id#，一个设备只需一个此id作为标识，设备不能重复
     * @return 返回本地代理url
     */
    public static String buildLocalImageListUrl(String dveid, String path, String androidpid, int sortflag) {
        int type;
        type = 2;
        // Same query as buildShareImageListUrl, except type is 2 and level=smart is added.
        return "http://127.0.0.1:" + AppPreferences.getInstance().getPipePort()
                + "/disk/files.html?explorer=image"
                + "&path=" + Uri.encode(path)
                + "&type=" + type
                + "&level=smart"
                + "&uid=" + AppPreferences.getInstance().getLastArsUid()
                + "&category=" + sortflag
                + "&dveid=" + dveid
                + "&androidflag=" + Md5Util.md5(androidpid)
                + "&is_share=1";
    }

    /**
     * 远程查看文件
     *
     * @param path 文件路径
     * @return 返回本地代理url
     */
    public static String buildDeviceViewUrl(DeviceBean.Device device, String path) {
        // Builds the same URL as buildDeviceShowUrl for the same arguments.
        return buildDeviceFileUrl("http://" + device.loip + ":" + AppPreferences.getInstance().getPipePort(),
                BackupPreferences.getInstance().getDevice(), path, "");
    }

    /**
     * 远程获取设备图片列表
     *
     * @param path 被浏览的目录路径
     * @return 显示图片url
     */
    public static String buildRemoteImageListUrl(DeviceBean.Device device, String path, String androidpid, int sortflag) {
        // Delegates unchanged to buildDeviceImageListUrl.
        return buildDeviceImageListUrl(device, path, androidpid, sortflag);
    }

    /**
     * 远程查看文档
     *
     * @param path 文件路径
     * @return 返回本地代理url
     */
    public static String buildDeviceReadUrl(DeviceBean.Device device, String path) {
        // Builds the same URL as buildDeviceShowUrl for the same arguments.
        return buildDeviceFileUrl("http://" + device.loip + ":" + AppPreferences.getInstance().getPipePort(),
                BackupPreferences.getInstance().getDevice(), path, "");
    }

    /**
     * 远程获取设备图片列表
     *
     * @param path  被浏览的目录路径
     * @param local 本地目录路径
     * @return 显示图片url
     */
    public static String buildDeviceLocalImageUrl(DeviceBean.Device device, String path, String local, int sortFlag) {
        // A null local path is sent as "/". Unlike the other image-list URLs, no androidflag is
        // added.
        return "http://" + device.loip + ":" + AppPreferences.getInstance().getPipePort() + "/disk/files.html?explorer=image"
                + "&path=" + Uri.encode(path)
                + "&type=1"
                + "&uid=" + BackupPreferences.getInstance().getUserId()
                + "&category=" + sortFlag
                + "&localpath=" + (local == null ? "/" : Uri.encode(local))
                + "&dveid=" + device.hardware_id
                + "&sessionid=" + BackupPreferences.getInstance().getUserSession();
    }
}
