package com.renmenia.android.mode.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmenia.android.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that wires the views and click handlers of DeviceInfoActivity. Start it through
 * intent(...) rather than DeviceInfoActivity, or those fields stay null.
 */
public final class DeviceInfoActivity_ extends DeviceInfoActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so listeners registered
        // in that window attach to this activity's notifier. The previous one is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored. The setContentView overrides still
        // notify onViewChangedNotifier_ directly, so onViewChanged runs here.
        setContentView(R.layout.activity_device_info);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Every setContentView variant must notify after super, so views found in onViewChanged come
     * from the newly set layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DeviceInfoActivity_.IntentBuilder_ intent(Context context) {
        return new DeviceInfoActivity_.IntentBuilder_(context);
    }

    public static DeviceInfoActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new DeviceInfoActivity_.IntentBuilder_(fragment);
    }

    public static DeviceInfoActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new DeviceInfoActivity_.IntentBuilder_(fragment);
    }

    /**
     * Runs after each setContentView. It rebinds all view fields from the current layout and then
     * calls initAfterViews. A view missing from the layout leaves its field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        tvRightNameValue = ((TextView) hasViews.findViewById(R.id.tvRightNameValue));
        tvLeftStatusValue = ((TextView) hasViews.findViewById(R.id.tvLeftStatusValue));
        tvLeftBatteryKey = ((TextView) hasViews.findViewById(R.id.tvLeftBatteryKey));
        tvRightNameKey = ((TextView) hasViews.findViewById(R.id.tvRightNameKey));
        tvRightBatteryKey = ((TextView) hasViews.findViewById(R.id.tvRightBatteryKey));
        tvLeftNameValue = ((TextView) hasViews.findViewById(R.id.tvLeftNameValue));
        tvRightFirmwareVersionValue = ((TextView) hasViews.findViewById(R.id.tvRightFirmwareVersionValue));
        tvRightHardwareVersionKey = ((TextView) hasViews.findViewById(R.id.tvRightHardwareVersionKey));
        tvRightStatusValue = ((TextView) hasViews.findViewById(R.id.tvRightStatusValue));
        tvLeftFirmwareVersionValue = ((TextView) hasViews.findViewById(R.id.tvLeftFirmwareVersionValue));
        tvLeftHardwareVersionKey = ((TextView) hasViews.findViewById(R.id.tvLeftHardwareVersionKey));
        rootView = hasViews.findViewById(R.id.rootView);
        tvLeftFirmwareVersionKey = ((TextView) hasViews.findViewById(R.id.tvLeftFirmwareVersionKey));
        tvRightBatteryValue = ((TextView) hasViews.findViewById(R.id.tvRightBatteryValue));
        tvLeftBatteryValue = ((TextView) hasViews.findViewById(R.id.tvLeftBatteryValue));
        tvLeftStatusKey = ((TextView) hasViews.findViewById(R.id.tvLeftStatusKey));
        tvRightStatusKey = ((TextView) hasViews.findViewById(R.id.tvRightStatusKey));
        titleBar = hasViews.findViewById(R.id.titleBar);
        tvLeftHardwareVersionValue = ((TextView) hasViews.findViewById(R.id.tvLeftHardwareVersionValue));
        tvRightHardwareVersionValue = ((TextView) hasViews.findViewById(R.id.tvRightHardwareVersionValue));
        tvRightFirmwareVersionKey = ((TextView) hasViews.findViewById(R.id.tvRightFirmwareVersionKey));
        tvLeftSide = ((TextView) hasViews.findViewById(R.id.tvLeftSide));
        tvTitle = ((TextView) hasViews.findViewById(R.id.tvTitle));
        tvRightSide = ((TextView) hasViews.findViewById(R.id.tvRightSide));
        tvLeftNameKey = ((TextView) hasViews.findViewById(R.id.tvLeftNameKey));
        leftClear = ((TextView) hasViews.findViewById(R.id.leftClear));
        rightClear = ((TextView) hasViews.findViewById(R.id.rightClear));
        // Click listeners are attached only to views that exist, so a layout without one of these
        // ids does not throw.
        if (tvTitle != null) {
            tvTitle.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceInfoActivity_.this.tvTitle();
                }
            });
        }
        if (tvLeftFirmwareVersionValue != null) {
            tvLeftFirmwareVersionValue.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceInfoActivity_.this.tvLeftFirmwareVersionValue();
                }
            });
        }
        if (tvRightNameValue != null) {
            tvRightNameValue.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceInfoActivity_.this.tvRightNameValue();
                }
            });
        }
        if (tvLeftNameValue != null) {
            tvLeftNameValue.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceInfoActivity_.this.tvLeftNameValue();
                }
            });
        }
        if (tvRightFirmwareVersionValue != null) {
            tvRightFirmwareVersionValue.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceInfoActivity_.this.tvRightFirmwareVersionValue();
                }
            });
        }
        if (rightClear != null) {
            rightClear.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceInfoActivity_.this.rightClear();
                }
            });
        }
        if (leftClear != null) {
            leftClear.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceInfoActivity_.this.leftClear();
                }
            });
        }
        // Called last so initAfterViews sees every field already bound and every listener
        // attached.
        initAfterViews();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<DeviceInfoActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DeviceInfoActivity_.class);
        }

        /**
         * Uses fragment.getActivity() as the context. A fragment that is not attached gives a null
         * context here.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DeviceInfoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DeviceInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The support fragment takes priority, then the platform fragment, so the result is
         * delivered to the fragment that asked for it.
         */
        @Override
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so it falls
                        // back to a plain start and requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
        }

    }
}
