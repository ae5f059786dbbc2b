package org.dalvelor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 실패와 응답을 한 메소드로 받는 OkHttp Callback.
 * A failure arrives with a null response, a response with a null exception. Both run on OkHttp's
 * thread.
 */
public abstract class CallbackAdapter implements Callback {

    /**
     * 호출이 끝났을 때 불린다.
     *
     * @param call     호출
     * @param response 응답, 실패하면 null
     * @param e        실패원인, 응답이 있으면 null
     */
    public abstract void onFinished(Call call, Response response, IOException e);

    @Override
    public void onFailure(Call call, IOException e) {
        onFinished(call, null, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        onFinished(call, response, null);
    }
}
