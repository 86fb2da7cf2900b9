/*
 * Reuses the courier main screen and swaps only its three tabs, to route, package and mine
 * fragments with matching labels.
 */
package com.mellevik.taoyilang.activity;

import android.support.v4.app.Fragment;

import com.mellevik.taoyilang.fragment.MineFragment;
import com.mellevik.taoyilang.fragment.PackageFragment;
import com.mellevik.taoyilang.fragment.RouteFragment;

import java.util.ArrayList;

/**
 * 司机主界面：与快递员主界面相同，只是三个模块为 路线 / 包裹 / 我的
 */
public class DriverMainActivity extends CourierMainActivity {

    @Override
    protected void initFragment() {
        // Fragments are added in the same order as the labels set in initView: index 0 is route, 1
        // is package and 2 is mine.
        mFragmentList = new ArrayList<Fragment>();
        mFragmentList.add(new RouteFragment());
        mFragmentList.add(new PackageFragment());
        mFragmentList.add(new MineFragment());
    }

    @Override
    protected void initView() {
        super.initView();
        radioButtons[0].setText("路线");
        radioButtons[1].setText("包裹");
        radioButtons[2].setText("我的");
    }
}
