/*
 * Keeps scanned Bluetooth devices in a list ordered from strongest to weakest signal. Each device
 * is drawn as a row with its name, a signal icon and a selection radio button.
 * addBluetoothDeviceInfo records each report in a map keyed by device address, so a device seen
 * again replaces its earlier entry. It then rebuilds the whole list from the map by insertion on
 * RSSI and redraws. cleanItem empties the list and the map together, and getItemView returns an
 * unbound row from the same layout.
 */
package com.renmenia.android.mode.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.bluetooth.BluetoothDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫描蓝牙设备列表adapter
 */
public class MyWenerBluetoothDeviceAdapter extends CustomAdapter {
    /**
     * Context used to inflate rows in getView and getItemView.
     */
    public Context mContext;

    /**
     * Display order, rebuilt from addressMap on every add and sorted from strongest to weakest
     * RSSI.
     */
    private ArrayList<BluetoothDeviceInfo> deviceList = new ArrayList<BluetoothDeviceInfo>();

    // 检测蓝牙设备的map
    private Map<String, BluetoothDeviceInfo> addressMap = new HashMap<String, BluetoothDeviceInfo>();

    public MyWenerBluetoothDeviceAdapter(Context mContext) {
        super();
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, the same as an empty one.
        return deviceList == null ? 0 : deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.devices_item_layout, null);
            holder.nameTV = (TextView) convertView.findViewById(R.id.device_name_tv);
            holder.selectRadioButton = (RadioButton) convertView.findViewById(R.id.device_select_rb);
            holder.rssiImg = (ImageView) convertView.findViewById(R.id.device_rssi_img);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final BluetoothDeviceInfo bluetoothDeviceInfo = deviceList.get(position);
        final BluetoothDevice device = bluetoothDeviceInfo.getBluetoothDevice();
        String showName;
        // In debug mode, the device address appears on a second line under the name.
        if (MyConstants.isDebugMode) {
            showName = device.getName() + "\n" + device.getAddress();
        } else {
            showName = device.getName();
        }

        holder.nameTV.setText(showName);
        int rssi = bluetoothDeviceInfo.getRssi();

        // Maps RSSI in dBm to five icons: -60 and above is full strength, each 10 dB lower drops
        // one level, and -91 or below shows no signal. These ranges cover every int value.
        // Example: -75 fails the first two tests and falls in -71..-80, giving icon_sign_2.
        if (rssi >= -60) {
            holder.rssiImg.setImageResource(R.drawable.icon_sign_4);
        } else if (rssi <= -61 && rssi >= -70) {
            holder.rssiImg.setImageResource(R.drawable.icon_sign_3);
        } else if (rssi <= -71 && rssi >= -80) {
            holder.rssiImg.setImageResource(R.drawable.icon_sign_2);
        } else if (rssi <= -81 && rssi >= -90) {
            holder.rssiImg.setImageResource(R.drawable.icon_sign_1);
        } else if (rssi <= -91) {
            holder.rssiImg.setImageResource(R.drawable.icon_sign_no);
        }

        // The checked state comes from the item on each bind, so a recycled row does not keep a
        // stale selection.
        holder.selectRadioButton.setChecked(bluetoothDeviceInfo.isSelect());

        return convertView;
    }

    @Override
    public View getItemView() {
        return View.inflate(mContext, R.layout.devices_item_layout, null);
    }

    class Holder {
        TextView nameTV;
        RadioButton selectRadioButton;
        ImageView rssiImg;
    }

    public void addBluetoothDeviceInfo(BluetoothDeviceInfo deviceInfo) {

        // Keying by address keeps only the latest report for each device, including its newest
        // RSSI.
        String address = deviceInfo.getBluetoothDevice().getAddress();
        if (addressMap.containsKey(address)) {
            addressMap.put(address, deviceInfo);
        } else {
            addressMap.put(address, deviceInfo);
        }
        // The list is rebuilt from scratch so every entry is sorted again with its current RSSI.
        deviceList.clear();
        BluetoothDeviceInfo deviceInfoValue = null;
        for (String key : addressMap.keySet()) {
            deviceInfoValue = addressMap.get(key);
            // 添加
            if (deviceList.isEmpty()) {
                deviceList.add(deviceInfoValue);
            } else {
                boolean insert = false;
                int rssi = deviceInfoValue.getRssi();
                // Inserts the device before the first entry with a weaker signal, keeping the list
                // strongest-first; a device with equal RSSI goes after the existing ones. Example:
                // adding -60 to [-50, -70] stops at index 1 and gives [-50, -60, -70].
                for (int it = 0; it < deviceList.size(); it++) {
                    // 根据信号强弱顺序添加
                    if (deviceList.get(it).getRssi() < rssi) {
                        deviceList.add(it, deviceInfoValue);
                        insert = true;
                        break;

                    }
                }
                // No entry was weaker, so the device goes at the end.
                if (!insert) {
                    deviceList.add(deviceInfoValue);
                }
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Empties the list and tells the view at once.
     */
    public void cleanItem() {
        deviceList.clear();

        addressMap.clear();
        notifyDataSetChanged();
    }

}
