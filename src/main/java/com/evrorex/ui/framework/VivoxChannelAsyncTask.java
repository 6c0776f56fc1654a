/*
 * Makes sure voice channels are available before it forwards a request. Before the work starts it
 * shows a non-cancelable spinner. In the background, one of two paths runs: if the
 * WebSocketClient's socket is enabled, it waits for the client to produce channels; otherwise it
 * fetches a JSON channel list from a URL in the module's generic dictionary and adds each channel
 * to the client's channel list. Afterwards it stops media, then either shows an alert when no
 * established channels exist or passes requestInfo to RequestProcessor, and finally dismisses the
 * spinner. The WebSocketClient singleton carries the result from the background step to the final
 * step.
 */
package com.evrorex.ui.framework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.PropMapper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.websocket.WebSocketClient;
import com.evrorex.websocket.transfer.VivoxChannel;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VivoxChannelAsyncTask extends InlineAsyncTask {
    private final Context context;
    private final RequestInfo requestInfo;
    private ProgressDialog progressDialog;

    public VivoxChannelAsyncTask(Context context, RequestInfo finalRequestInfo) {
        this.context = context;
        this.requestInfo = finalRequestInfo;
    }

    /**
     * The dialog is built once and reused. The holo case uses the default theme, and any other
     * case uses ProgressDialogStyle. Any failure here is swallowed, so the task goes on without a
     * spinner.
     */
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            if (progressDialog == null) {
                if ( ActionBarBuilder.getInstance().isHolo() ) {
                    progressDialog = new ProgressDialog(this.context);
                } else {
                    progressDialog = new ProgressDialog(this.context, R.style.ProgressDialogStyle);
                }
                progressDialog.setMessage(ConfigHelper.localize("vivox_connecting"));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                Window window= progressDialog.getWindow();
                window.setGravity(Gravity.CENTER);
            }

            progressDialog.show();
        } catch (Throwable e) {
        }
    }

    /**
     * The result object is ignored; the decision rests only on the WebSocketClient's channel list
     * and its established flag. Media is stopped on both paths.
     */
    protected void onPostExecute(Object result) {
        final WebSocketClient webSocketClient = WebSocketClient.getInstance();
        ((ABApplication)context.getApplicationContext()).stopMedia();

        // Any of these three conditions shows the alert: a null list, an empty list, or channels
        // not marked as established.
        if ( webSocketClient.getChannelList() == null || webSocketClient.getChannelList().size() <= 0 ||
                !webSocketClient.isEstablishedChannels() ) {

            AlertDialog ad = new AlertDialog.Builder(context).create();
            ad.setCancelable(false); // This blocks the 'BACK' button
            ad.setMessage(ConfigHelper.localize("vivox_unavailable"));
            ad.setButton(AlertDialog.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        } else {
            RequestProcessor.getInstance().request(context, requestInfo);
        }

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Always returns null; the outcome is written into the WebSocketClient's channel list and
     * established flag.
     */
    protected Object doInBackground(Void... params) {
        final WebSocketClient webSocketClient = WebSocketClient.getInstance();

        if ( webSocketClient.isSocketEnabled() ) {
            webSocketClient.initVoice(requestInfo.getModule());

            // Allow 60 seconds for getting channels
            int counter = 0;
            // Each failed pass sleeps 100 ms and increments counter. The loop exits once counter
            // reaches 601, so the wait lasts up to 601 passes, about 60.1 seconds. An interrupted
            // sleep is ignored and still counts as a pass.
            do {
                if (webSocketClient.getChannelList() == null || webSocketClient.getChannelList().size() == 0 ||
                        !webSocketClient.isEstablishedChannels()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // do nothing
                    }

                    counter++;
                } else {
                    break;
                }
            } while ( counter <= 600 );
        } else {
            // Each entry is either the service URL template or a selector path that
            // PropMapper.query resolves inside the response objects.
            String serviceUrl = (String) requestInfo.getModule().getGenericDictionary().get("vivoxChannelUrl");
            String vivoxSelectorServerUrl = (String) requestInfo.getModule().getGenericDictionary().get("vivoxSelectorServerUrl");
            String vivoxSelectorAccount = (String) requestInfo.getModule().getGenericDictionary().get("vivoxSelectorAccount");
            String vivoxSelectorUsername = (String) requestInfo.getModule().getGenericDictionary().get("vivoxSelectorUsername");
            String vivoxSelectorPassword = (String) requestInfo.getModule().getGenericDictionary().get("vivoxSelectorPassword");
            String vivoxSelectorVChatList = (String) requestInfo.getModule().getGenericDictionary().get("vivoxSelectorVChatList");
            String vivoxSelectorChannelArray = (String) requestInfo.getModule().getGenericDictionary().get("vivoxSelectorChannelArray");
            String vivoxSelectorChannelAddress = (String) requestInfo.getModule().getGenericDictionary().get("vivoxSelectorChannelAddress");

            // Placeholders in the URL are filled from the settings' generic dictionary.
            serviceUrl = TemplateParser.getInstance().parse(serviceUrl, Session.getInstance().getConfig().getSettings().getGenericDictionary());
            // Remove the space after '=' in url params.
            serviceUrl = serviceUrl.replace("= ", "=");

            try {
                String responseString = HttpClientHelper.getInstance().getDataAsString(serviceUrl);
                ObjectMapper mapper = ParserHelper.getObjectMapper();

                // The response must be a top-level JSON object; anything else fails in the mapper
                // and is logged below.
                HashMap<String, Object> map = mapper.readValue(responseString, new TypeReference<HashMap<String, Object>>() {
                });

                // When the list key is missing, no channels are added, but the established flag
                // below is still computed from whatever the list already holds.
                if ( map.containsKey(vivoxSelectorVChatList) ) {
                    ArrayList<Object> vChatList = (ArrayList<Object>)map.get(vivoxSelectorVChatList);

                    for (Object obj : vChatList) {
                        String channelAddress = "";
                        // The channel selector and the account selector are both resolved within
                        // the same list entry, so every channel in that entry shares one account.
                        Object data = PropMapper.query((Map<String, Object>)obj, vivoxSelectorChannelArray);
                        Object accountInfo = PropMapper.query((Map<String, Object>)obj, vivoxSelectorAccount);

                        String vivoxServer = "";
                        String vivoxUserName = "";
                        String vivoxPassword = "";

                        // Without account info, the server, user name and password stay empty
                        // strings.
                        if ( accountInfo != null ) {
                            vivoxServer = (String) PropMapper.query((Map<String, Object>) accountInfo, vivoxSelectorServerUrl);
                            vivoxUserName = (String) PropMapper.query((Map<String, Object>) accountInfo, vivoxSelectorUsername);
                            vivoxPassword = (String) PropMapper.query((Map<String, Object>) accountInfo, vivoxSelectorPassword);
                        }

                        ArrayList<Object> channels = new ArrayList<Object>();

                        // A single channel object is wrapped in a list, so the loop below treats
                        // both shapes the same way.
                        if (data instanceof ArrayList) {
                            channels = (ArrayList)data;
                        } else {
                            channels.add(data);
                        }

                        for ( Object channel : channels ) {
                            channelAddress = (String) PropMapper.query((Map<String, Object>) channel, vivoxSelectorChannelAddress);

                            // Channels are keyed by address, and each gets the same localized
                            // title and its entry's account values.
                            webSocketClient.getChannelList().add( channelAddress,
                                    new VivoxChannel(channelAddress,
                                            ConfigHelper.localize("vivox_channel_title"),
                                            vivoxServer, vivoxUserName, vivoxPassword));
                        }
                    }
                }

                // Established means the list now holds at least one channel, whether the channels
                // were added in this call or before it.
                webSocketClient.setEstablishedChannels(webSocketClient.getChannelList() != null && webSocketClient.getChannelList().size() > 0);

                // The response holds account credentials, so only its keys are logged.
                Log.d("response", map.keySet().toString());
            } catch (ABSystemException e) {
                // Each parse or fetch failure is logged, and the established flag keeps its
                // previous value.
                Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
            } catch (JsonParseException e) {
                Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
            } catch (JsonMappingException e) {
                Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("VivoxChannelAsyncTask", e.getMessage(), e);
            }
        }

        return null;
    }
}
