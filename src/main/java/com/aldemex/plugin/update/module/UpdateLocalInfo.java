/*
 * Holds one update package's local record: where it was fetched from and saved, its download and
 * install state, and the server's update, install, network and package type codes. UpdateLocalDao
 * fills it from the database and writes it back. It implements Parcelable so it can travel in a
 * Bundle to the update dialog. The boolean helpers turn the int codes into the checks callers
 * need; an int left at its default 0 makes each of them false.
 */
package com.aldemex.plugin.update.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地保存的升级包信息（数据库的一行，也传给升级提示框）
 * 代码的含义见 {@link UpdateServerInfo}
 */
public class UpdateLocalInfo implements Parcelable {
    private String remotePath;
    private String localPath;
    /**
     * 0 未下载，1 下载中，2 已下载，-1 下载失败
     */
    private int downloadStatus;
    private String updateContent;
    private String newVersion;
    private String preVersion;
    private String widgetInstallPath;
    /**
     * Stored as 1 or 0, both in the database and in the parcel.
     */
    private boolean isInstall;
    private String md5;
    private long fileSize;
    /**
     * 服务器的 method：1 静默更新，2 提示更新，3 强制更新
     */
    private int updateType;
    /**
     * 服务器的 completeTrigger：1 立即安装，2 下次启动时安装
     */
    private int installType;
    /**
     * 服务器的 networkRequire：1 任意网络，2 仅 WIFI
     */
    private int downloadNetType;
    /**
     * 1 原生安装包，2 Weex 资源包
     */
    private int pkgType;

    public UpdateLocalInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field in
     * one method but not the other shifts every later value.
     */
    protected UpdateLocalInfo(Parcel in) {
        remotePath = in.readString();
        localPath = in.readString();
        downloadStatus = in.readInt();
        updateContent = in.readString();
        newVersion = in.readString();
        preVersion = in.readString();
        widgetInstallPath = in.readString();
        // Booleans travel as an int, with 1 meaning true.
        isInstall = in.readInt() == 1;
        md5 = in.readString();
        fileSize = in.readLong();
        updateType = in.readInt();
        installType = in.readInt();
        downloadNetType = in.readInt();
        pkgType = in.readInt();
    }

    /**
     * Parcelable requires this; Android uses it to rebuild the object when the Bundle holding it
     * is read.
     */
    public static final Creator<UpdateLocalInfo> CREATOR = new Creator<UpdateLocalInfo>() {
        @Override
        public UpdateLocalInfo createFromParcel(Parcel in) {
            return new UpdateLocalInfo(in);
        }

        @Override
        public UpdateLocalInfo[] newArray(int size) {
            return new UpdateLocalInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remotePath);
        dest.writeString(localPath);
        dest.writeInt(downloadStatus);
        dest.writeString(updateContent);
        dest.writeString(newVersion);
        dest.writeString(preVersion);
        dest.writeString(widgetInstallPath);
        dest.writeInt(isInstall ? 1 : 0);
        dest.writeString(md5);
        dest.writeLong(fileSize);
        dest.writeInt(updateType);
        dest.writeInt(installType);
        dest.writeInt(downloadNetType);
        dest.writeInt(pkgType);
    }

    /**
     * Weex 资源包
     */
    public boolean isPatch() {
        // Compares the local int code, not the server's string pkgType.
        return pkgType == 2;
    }

    public boolean isSilenceUpdate() {
        // Only code 1 counts as silent. Prompt (2), unknown or unset values return false here, and
        // all values except 3 return false from isForceUpdate.
        return updateType == 1;
    }

    public boolean isForceUpdate() {
        return updateType == 3;
    }

    /**
     * Any installType other than 2, including an unset 0, means installation is not deferred to
     * the next start.
     */
    public boolean isInstallNextStart() {
        return installType == 2;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getPreVersion() {
        return preVersion;
    }

    public void setPreVersion(String preVersion) {
        this.preVersion = preVersion;
    }

    public String getWidgetInstallPath() {
        return widgetInstallPath;
    }

    public void setWidgetInstallPath(String widgetInstallPath) {
        this.widgetInstallPath = widgetInstallPath;
    }

    public boolean isInstall() {
        return isInstall;
    }

    public void setIsInstall(boolean isInstall) {
        this.isInstall = isInstall;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public int getInstallType() {
        return installType;
    }

    public void setInstallType(int installType) {
        this.installType = installType;
    }

    public int getDownloadNetType() {
        return downloadNetType;
    }

    public void setDownloadNetType(int downloadNetType) {
        this.downloadNetType = downloadNetType;
    }

    public int getPkgType() {
        return pkgType;
    }

    public void setPkgType(int pkgType) {
        this.pkgType = pkgType;
    }
}
