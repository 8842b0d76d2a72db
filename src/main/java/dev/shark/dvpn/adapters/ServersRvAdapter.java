/*
 * Shows a JSON array of servers as RecyclerView rows and starts measuring each server's delay from
 * the constructor, one server at a time on a background thread. Each result goes into a shared map
 * keyed by the server's encoded config. The whole list is then redrawn on the UI thread, so the
 * row picks up the result when it is bound. Call stopPinging when the list goes away, so pending
 * measurements are dropped.
 */
package dev.shark.dvpn.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dev.shark.dvpn.R;
import dev.shark.dvpn.network.HttpRequestWrapper;
import dev.shark.dvpn.utils.CryptoUtils;
import dev.shark.lib.v2ray.V2rayController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row a server: flag, English title and ping. Each server's ping is measured once, off the UI
 * thread, and shown when known.
 */
public class ServersRvAdapter extends RecyclerView.Adapter<ServersRvAdapter.ServerViewHolder> {

    public interface ServerClickListener {
        void onServerClicked(int position, JSONObject server);
    }

    private final Context context;
    private final Activity activity;
    private final ServerClickListener listener;
    private JSONArray servers;
    /**
     * The ping thread writes this map and binding reads it on the UI thread, hence a concurrent
     * map; rows with the same config share one entry.
     */
    private final Map<String, String> pings = new ConcurrentHashMap<>();
    private final ExecutorService pinger = Executors.newSingleThreadExecutor();

    public ServersRvAdapter(Context context, Activity activity, JSONArray servers, ServerClickListener listener) {
        this.context = context;
        this.activity = activity;
        this.servers = servers;
        this.listener = listener;
        // Pings are queued only for the servers given here; a server passed later to changeDataSet
        // shows "..." unless its config was already measured.
        for (int i = 0; i < servers.length(); i++) {
            String config = servers.optJSONObject(i).optString("vpn_server_config");
            pinger.execute(() -> {
                long delay = V2rayController.getV2rayServerDelay(CryptoUtils.Base64Decode(config));
                // A negative delay counts as failure: -1 shows "timeout", 87 shows "87 ms".
                pings.put(config, delay < 0 ? "timeout" : delay + " ms");
                activity.runOnUiThread(this::notifyDataSetChanged);
            });
        }
    }

    public void changeDataSet(JSONArray servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }

    public void stopPinging() {
        pinger.shutdownNow();
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
        JSONObject server = servers.optJSONObject(position);
        holder.title.setText(server.optString("vpn_server_en_title"));
        holder.ping.setText(pings.getOrDefault(server.optString("vpn_server_config"), "..."));
        // Holders are reused, so the placeholder clears the previous row's flag until the new
        // image loads.
        holder.flag.setImageResource(R.drawable.ic_logo_effected);
        HttpRequestWrapper.LoadImageFromURL(activity, server.optString("vpn_server_flag"), holder.flag);
        // The position is read at click time so it stays current after list changes, while the
        // server object is the one bound here.
        holder.itemView.setOnClickListener(view -> listener.onServerClicked(holder.getAdapterPosition(), server));
    }

    @Override
    public int getItemCount() {
        return servers.length();
    }

    static class ServerViewHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView title, ping;

        ServerViewHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.is_iv_flag);
            title = itemView.findViewById(R.id.is_tv_title);
            ping = itemView.findViewById(R.id.is_tv_ping);
        }
    }
}
