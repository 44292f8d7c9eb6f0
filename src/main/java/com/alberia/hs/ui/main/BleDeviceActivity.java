/*
 * Shows the Bluetooth device list and asks for location permission when the screen starts.
 * onCreate requests the permissions first. It then puts a DeviceListFrag into the content
 * container, reusing one that is already there, and wires the fragment's detail click to open
 * DeviceInfoActivity with request code 1009. When that screen comes back with result data, the
 * fragment's device is released. Permission results are only logged.
 */
package com.alberia.hs.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.jalroto.amsu_lib_ble2.ui.DeviceListFrag;

public class BleDeviceActivity extends BaseAct
{

    private final String TAG = BleDeviceActivity.class.getSimpleName();
    /**
     * Request code that links the requestPermissions call to its case in
     * onRequestPermissionsResult.
     */
    private final int ACCESS_LOCATION = 1001;

    public static Intent createIntent(Context context)
    {
        return new Intent(context, BleDeviceActivity.class);
    }

    private DeviceListFrag fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_ble);
        //获取权限
        getPermission();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // After the activity is recreated, the fragment manager may already hold a fragment in
        // contentFl. Reusing it, together with the isAdded check below, keeps a second copy from
        // being stacked in the container.
        fragment = (DeviceListFrag) fm.findFragmentById(R.id.contentFl);
        if (fragment == null)
        {
            fragment = new DeviceListFrag();
        }
        // The listener is set on a found fragment as well as a new one, so the detail click still
        // opens the info screen after recreation.
        fragment.setOnDeviceDetailClickListener(new DeviceListFrag.OnDeviceDetailClickListener() {
            @Override
            public void onDeviceClick() {
                Intent intent = new Intent(BleDeviceActivity.this, DeviceInfoActivity.class);
                startActivityForResult(intent, 1009);
            }
        });
        if (!fragment.isAdded())
        {
            transaction.add(R.id.contentFl, fragment);
        }
        transaction.commit();
    }


    @SuppressLint("WrongConstant")
    private void getPermission()
    {
        // Permissions are checked at runtime only on API level 23 and above.
        if (Build.VERSION.SDK_INT >= 23)
        {
            int checkFine = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            int checkCoarse = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is zero only when
            // both are granted. For example, 0 + -1 = -1, which triggers the request for both
            // permissions.
            if (checkFine + checkCoarse != 0)
            {
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"}, ACCESS_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case ACCESS_LOCATION:
            {
                if (hasAllPermissionGranted(grantResults))
                {
                    Log.d(TAG, "onRequestPermissionsResult: OK");
                }
                else
                {
                    Log.d(TAG, "onRequestPermissionsResult: NOT OK");
                }
                break;
            }
            default:
                break;

        }
    }

    private boolean hasAllPermissionGranted(int[] grantResults)
    {
        // Returns false at the first denied entry. An empty array has nothing to check, so it
        // yields true.
        for (int grantResult : grantResults)
        {
            if (grantResult == PackageManager.PERMISSION_DENIED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null)
        {
            // Only request 1009 with non-null data releases the device, and the result code is not
            // checked. The result 1 that DeviceInfoActivity sets after a release therefore lands
            // here.
            if (requestCode == 1009)
            {
                data.getStringExtra("address");
                if (fragment != null)
                {
                    fragment.releaseDevice();
                }
            }
        }
    }
}
