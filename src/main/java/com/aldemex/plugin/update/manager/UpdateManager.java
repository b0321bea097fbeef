/*
 * A single process-wide object posts the update check to the server and routes the reply to an
 * IUpdatePrompter. Callers set the prompter and the install callback with the chained setters,
 * then call check. The reply goes to UpdateTools.parseUpdate along with a success flag and the
 * prompter that was set when check was called.
 */
package com.aldemex.plugin.update.manager;

import com.orhanobut.logger.Logger;
import com.aldemex.http.VKHttp;
import com.aldemex.http.callback.StringCallback;
import com.aldemex.http.model.Response;
import com.aldemex.plugin.update.entry.UpdateInitiator;
import com.aldemex.plugin.update.impl.IUpdatePrompter;
import com.aldemex.plugin.update.impl.MCCInstallCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 向更新服务器检查新版本，并持有下载安装过程的回调
 */
public class UpdateManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final UpdateManager instance = new UpdateManager();

    /**
     * Only stored here, for other code to read back through the getter.
     */
    private MCCInstallCallback installWidgetCallback;
    private IUpdatePrompter prompter;

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    public UpdateManager setInstallWidgetCallback(MCCInstallCallback installWidgetCallback) {
        this.installWidgetCallback = installWidgetCallback;
        return this;
    }

    public MCCInstallCallback getInstallWidgetCallback() {
        return installWidgetCallback;
    }

    public UpdateManager setPrompter(IUpdatePrompter prompter) {
        this.prompter = prompter;
        return this;
    }

    /**
     * 把检查参数以 JSON 发给服务器，结果交给当前的提示（在主线程上）；请求失败时按无需升级处理
     */
    public void check(UpdateInitiator updateInitiator) {
        // Captured now, so a setPrompter call made while the request is in flight does not
        // redirect this reply.
        final IUpdatePrompter updatePrompter = prompter;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                updateInitiator.toJsonString());
        VKHttp.getInstance().post(updateInitiator.getServerUrl())
                .upRequestBody(requestBody)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Logger.i("检查新版本结果：" + response.body());
                        UpdateTools.parseUpdate(true, response.body(), updatePrompter);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        Logger.e("检查新版本失败：" + response.getException());
                        // On error only the failure flag is passed, with no body.
                        UpdateTools.parseUpdate(false, null, updatePrompter);
                    }
                });
    }
}
