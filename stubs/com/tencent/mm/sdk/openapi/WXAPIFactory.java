package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.io.File;

/**
 * Stand-in for the WeChat share SDK (not served here): the service takes an image message when it can read the
 * image, and reports the result to the app's wxapi.WXEntryActivity as the service does, by an
 * intent that handleIntent reads back.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return appId != null;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SendMessageToWX.Req message = (SendMessageToWX.Req) req;
                String path = message.message.mediaObject.imagePath;
                boolean taken = path != null && new File(path).canRead();
                Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("errCode", taken ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_SENT_FAILED);
                context.startActivity(answer);
                return taken;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra("errCode")) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_SENT_FAILED);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
