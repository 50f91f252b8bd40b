package app.color;

/**
 * Runs one of several fixed actions chosen by kind, on the target and argument given at
 * construction. Each kind casts both objects to its own types, so a mismatched pair fails with
 * ClassCastException only when run() is called. A kind with no case does nothing.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 1:
                android.view.ViewGroup container = (android.view.ViewGroup) this.target;
                container.endViewTransition(null);
                throw null;
            case 11:
                app.worker.bridge.SequentialExecutor executor = (app.worker.bridge.SequentialExecutor) this.target;
                java.lang.Runnable runnable = (java.lang.Runnable) this.argument;
                // The finally block makes the serial queue advance even when the task throws.
                // Without it one failing task would stall every later one. The exception still
                // propagates after scheduleNext.
                try {
                    runnable.run();
                } finally {
                    executor.scheduleNext();
                }
                return;
            case 16:
                java.lang.Runnable command = (java.lang.Runnable) this.target;
                app.worker.bridge.SequentialExecutor commandExecutor = (app.worker.bridge.SequentialExecutor) this.argument;
                try {
                    command.run();
                    return;
                } finally {
                    commandExecutor.scheduleNext();
                }
            case 17:
                ((online.norvador.app.plugins.ActiveCallRegistry) this.target).finishProtection((java.lang.String) this.argument, "Active call protection timed out");
                return;
            case 18:
                android.app.Activity activity = (android.app.Activity) this.target;
                android.content.Context context = (android.content.Context) this.argument;
                // The dialog cannot be dismissed by back or outside touch, so one of the two
                // buttons must be chosen. Both listeners get the same context and differ only by
                // kind, 0 for the positive button and 1 for the negative.
                new android.app.AlertDialog.Builder(activity).setTitle("Фоновая геолокация Road Assist").setMessage("Road Assist собирает и передаёт точные данные о местоположении (координаты GPS/ГЛОНАСС и время), чтобы показывать вас и помощников на карте, сопровождать активную заявку помощи и вести по маршруту. Геолокация работает в фоне, даже когда приложение закрыто или не используется. Для проверки точности и защиты от подмены Road Assist также передаёт параметры видимых Wi-Fi сетей (SSID/BSSID, уровень и частоту сигнала), сотовых вышек (идентификаторы и уровень сигнала) и модель устройства вместе с координатами. Данные не используются для рекламы. Вы можете отказаться: карта и остальные функции останутся доступны, но фоновое отслеживание будет выключено.").setCancelable(false).setPositiveButton("Продолжить и разрешить", new online.norvador.app.plugins.PrivacyDialogClickListener(0, context)).setNegativeButton("Не сейчас", new online.norvador.app.plugins.PrivacyDialogClickListener(1, context)).show();
                return;
            case 20:
                android.content.Context callContext = (android.content.Context) this.target;
                online.norvador.app.plugins.AcceptedCallPresentation answerResult = (online.norvador.app.plugins.AcceptedCallPresentation) this.argument;
                java.lang.String acceptBaseUrl = online.norvador.app.plugins.ApiConfig.API_BASE_URL;
                // Stays true unless the call is proven still current after the server answers. A
                // true value means a successful accept gets undone.
                boolean compensate = true;
                try {
                    java.lang.Object callLock = online.norvador.app.plugins.CallHelper.stateLock;
                    online.norvador.app.plugins.CallAlertState stateHolder = null;
                    // The call must be current before any network work. The lock covers only this
                    // check, so it is not held during the HTTP request.
                    synchronized (callLock) {
                        boolean current = false;
                        if (online.norvador.app.plugins.CallHelper.isNotActive(online.norvador.app.plugins.PushInstallationHelper.loadInstallationState(callContext))) {
                            stateHolder = online.norvador.app.plugins.CallAlertState.instance;
                            current = stateHolder.isActiveCall(answerResult.callId);
                        }
                        if (!current) {
                            android.util.Log.i("RoadAssistFCM", "⏭️ Stale server accept skipped");
                            return;
                        }
                    }
                    // The token is looked up in secure_storage first, then in CapacitorStorage.
                    // Null and empty both count as missing.
                    android.content.SharedPreferences sharedPreferences2 = callContext.getSharedPreferences("secure_storage", 0);
                    java.lang.String acceptToken = sharedPreferences2.getString("auth_token", "");
                    if (acceptToken == null || acceptToken.isEmpty()) {
                        acceptToken = callContext.getSharedPreferences("CapacitorStorage", 0).getString("auth_token", "");
                    }
                    if (acceptToken != null && !acceptToken.isEmpty()) {
                        java.net.URL acceptUrl = java.net.URI.create(online.norvador.app.plugins.ApiConfig.API_BASE_URL + "/calls/" + answerResult.callId + "/accept").toURL();
                        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) acceptUrl.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Authorization", "Bearer ".concat(acceptToken));
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoOutput(true);
                        // Each of connect and read is capped at 5000 ms, which bounds how long
                        // this background task can block.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        java.io.OutputStream outputStream = connection.getOutputStream();
                        outputStream.write("{}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        // Reading the response code completes the request. A non-2xx code is only
                        // logged and never compensated.
                        int responseCode = connection.getResponseCode();
                        android.util.Log.i("RoadAssistFCM", "\uD83D\uDFE2 Server notified about call accept: " + responseCode);
                        // The accept is stale unless the call is still current after the server round trip.
                        synchronized (callLock) {
                            online.norvador.app.plugins.TimeWindowFilter handoffState = online.norvador.app.plugins.CallHelper.loadHandoffState(callContext);
                            boolean matchesHandoff = online.norvador.app.plugins.NorvaDorUtils.matchesSession(handoffState, answerResult.callId, answerResult.generation) && handoffState.sourceCode != 4;
                            if (online.norvador.app.plugins.CallHelper.isNotActive(online.norvador.app.plugins.PushInstallationHelper.loadInstallationState(callContext)) && stateHolder.isActiveCall(answerResult.callId) && matchesHandoff) {
                                compensate = false;
                            }
                        }
                        // A 2xx accept whose call is no longer current is reversed with endCall.
                        // This covers a call that is inactive, for another session, or at handoff
                        // stage 4.
                        if (responseCode >= 200 && responseCode < 300 && compensate) {
                            android.util.Log.i("RoadAssistFCM", "\uD83E\uDDF9 Stale native accept compensated: " + online.norvador.app.plugins.CallEndClient.endCall(acceptToken, answerResult.callId));
                            return;
                        }
                        return;
                    }
                    android.util.Log.e("RoadAssistFCM", "❌ No auth token for accept notification (checked secure_storage and CapacitorStorage)");
                    return;
                } catch (java.lang.Exception e3) {
                    android.util.Log.e("RoadAssistFCM", "❌ Failed to notify server about call accept: " + e3.getMessage());
                    return;
                }
            case 21:
                android.content.Context context2 = (android.content.Context) this.target;
                java.lang.String callId = (java.lang.String) this.argument;
                java.lang.String declineBaseUrl = online.norvador.app.plugins.ApiConfig.API_BASE_URL;
                try {
                    android.content.SharedPreferences prefs = context2.getSharedPreferences("secure_storage", 0);
                    java.lang.String auth = prefs.getString("auth_token", "");
                    if (auth == null || auth.isEmpty()) {
                        auth = context2.getSharedPreferences("CapacitorStorage", 0).getString("auth_token", "");
                    }
                    // Uses the same token fallback as the accept path. Without a token no request
                    // is made.
                    if (auth != null && !auth.isEmpty()) {
                        java.net.URL declineUrl = java.net.URI.create(online.norvador.app.plugins.ApiConfig.API_BASE_URL + "/calls/" + callId + "/end").toURL();
                        java.net.HttpURLConnection connection2 = (java.net.HttpURLConnection) declineUrl.openConnection();
                        connection2.setRequestMethod("POST");
                        connection2.setRequestProperty("Authorization", "Bearer ".concat(auth));
                        connection2.setRequestProperty("Content-Type", "application/json");
                        connection2.setDoOutput(true);
                        connection2.setConnectTimeout(5000);
                        connection2.setReadTimeout(5000);
                        // The decline is sent as an end request with reason "rejected".
                        org.json.JSONObject json = new org.json.JSONObject();
                        json.put("reason", "rejected");
                        java.io.OutputStream outputStream2 = connection2.getOutputStream();
                        outputStream2.write(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        outputStream2.close();
                        // getResponseCode sends the request. The code is only logged, whatever its
                        // value.
                        android.util.Log.i("RoadAssistFCM", "\uD83D\uDD34 Server notified about call decline: " + connection2.getResponseCode());
                        return;
                    }
                    android.util.Log.e("RoadAssistFCM", "❌ No auth token for decline notification (checked secure_storage and CapacitorStorage)");
                    return;
                } catch (java.lang.Exception e4) {
                    android.util.Log.e("RoadAssistFCM", "❌ Failed to notify server about call decline: " + e4.getMessage());
                    return;
                }
            case 24:
                online.norvador.app.plugins.SmartLocationPlugin.deliverToCallback((online.norvador.app.plugins.CallbackHolder) this.target, (java.lang.String) this.argument);
                return;
            case 25:
                online.norvador.app.plugins.SmartLocationPlugin.completeOnce((online.norvador.app.plugins.SmartLocationPlugin) this.target, (online.norvador.app.plugins.OnceResultCallback) this.argument);
                return;
            case 26:
                online.norvador.app.plugins.VoiceInputPlugin.stopIfListening((online.norvador.app.plugins.VoiceInputPlugin) this.target, (online.norvador.app.plugins.RecognitionCallback) this.argument);
                return;
        }
    }
}
