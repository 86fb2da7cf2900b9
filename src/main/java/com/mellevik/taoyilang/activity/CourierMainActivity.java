/*
 * Hosts three fragments in R.id.fragment_home and switches between them with a RadioGroup. All
 * three stay added at all times, and a tab change only shows one and hides the other two. onCreate
 * builds or recovers the fragments first, then sets up the views, then wires the listener, so the
 * listener always finds mFragmentList filled. The back key is routed to a two-press exit that
 * shows its hint in a custom toast.
 */
package com.mellevik.taoyilang.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.fragment.DeliveryManageFragment;
import com.mellevik.taoyilang.fragment.MineFragment;
import com.mellevik.taoyilang.fragment.ReceiveFragment;
import com.zhy.autolayout.AutoLayoutActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 快递员主界面
 */
public class CourierMainActivity extends AutoLayoutActivity {

    // 三个模块Fragment集合
    protected List<Fragment> mFragmentList;
    private DeliveryManageFragment deliveryManageFragment;//首页
    private ReceiveFragment receiveFragment;
    private MineFragment mineFragment;//我的
    private FragmentManager mSupportFragmentManager;
    private RadioGroup radioGroup;
    /**
     * Filled in initView from the RadioGroup's children in layout order. Index i pairs with
     * fragment index i in the tab listener.
     */
    protected RadioButton[] radioButtons;

    /**
     * Set the first time the hint is shown and never reset, so onPause cancels the toast from then
     * on.
     */
    private boolean isShowToast = false;
    private Toast toast = null;
    private TextView textView = null;
    /**
     * Time in ms of the last back press that showed the hint. Because it starts at 0, the first
     * press always shows the hint.
     */
    private long exitTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSupportFragmentManager = getSupportFragmentManager();

        //在onCreate()中进行Fragment的恢复操作
        recoverFragments(savedInstanceState);
        // setChecked in initView runs before setListener, so it fires no listener. The first
        // visible fragment therefore comes from recoverFragments, not from the tab listener.
        initView();
        setListener();
    }


    protected void setListener() {
        // RadioGroup的监听
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every tab's text is reset to the unselected colour first, and the matching case
                // then colours only the selected tab. An id outside the three cases leaves every
                // tab unselected and leaves the visible fragment unchanged.
                for (int i = 0; i < group.getChildCount(); i++) {
                    radioButtons[i].setTextColor(getResources().getColor(R.color.tabUnSelected));
                }

                switch (group.getCheckedRadioButtonId()) {
                    // 第一个模块菜单
                    case R.id.rb_moduleOne:
                        mSupportFragmentManager.beginTransaction()
                                .show(mFragmentList.get(0))
                                .hide(mFragmentList.get(1))
                                .hide(mFragmentList.get(2))
                                .commit();
                        radioButtons[0].setTextColor(getResources().getColor(R.color.appColor));
                        break;

                    // 第二个模块菜单
                    case R.id.rb_moduleTwo:
                        mSupportFragmentManager.beginTransaction()
                                .show(mFragmentList.get(1))
                                .hide(mFragmentList.get(0))
                                .hide(mFragmentList.get(2))
                                .commit();
                        radioButtons[1].setTextColor(getResources().getColor(R.color.appColor));
                        break;

                    // 第三个模块菜单
                    case R.id.rb_moduleThree:
                        mSupportFragmentManager.beginTransaction()
                                .show(mFragmentList.get(2))
                                .hide(mFragmentList.get(0))
                                .hide(mFragmentList.get(1))
                                .commit();
                        radioButtons[2].setTextColor(getResources().getColor(R.color.appColor));
                        break;

                }
            }
        });
    }


    protected void initView() {
        //Toast相关设置
        toast = new Toast(this);
        textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundResource(R.drawable.bg_toast);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(textView);

        radioGroup = this.findViewById(R.id.radioGroup);
        // The array size follows the group's child count. Each child is cast to RadioButton, and
        // the listener indexes up to 2, so the group must hold at least three RadioButtons.
        radioButtons = new RadioButton[radioGroup.getChildCount()];
        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i] = (RadioButton) radioGroup.getChildAt(i);
        }
        // 默认选中第一个菜单
        radioButtons[0].setChecked(true);
        radioButtons[0].setTextColor(getResources().getColor(R.color.appColor));
    }


    /**
     * 在切屏等特殊情况时，恢复Fragment，以免重叠
     *
     * @param savedInstanceState
     */
    private void recoverFragments(Bundle savedInstanceState) {

        // A null bundle means a fresh start. New fragments are added under the tags "tag0" to
        // "tag2" so that a recreated activity can find them again.
        if (savedInstanceState == null) {
            // 初始化各模块Fragment并事务提交
            initFragment();

            FragmentTransaction tx = mSupportFragmentManager.beginTransaction();

            for (int i = 0; i < 3; i++) {
                tx.add(R.id.fragment_home, mFragmentList.get(i), "tag" + i);
            }

            tx.commit();

            // The add and the show/hide are committed as separate transactions. Only index 0 is
            // left visible, matching the first button that initView checks.
            mSupportFragmentManager
                    .beginTransaction()
                    .show(mFragmentList.get(0))
                    .hide(mFragmentList.get(1))
                    .hide(mFragmentList.get(2))
                    .commit();
        } else {

            // After recreation the manager already holds the restored fragments, so they are
            // looked up by tag instead of being added a second time. On a new instance the list is
            // always null here.
            if (mFragmentList == null) {
                mFragmentList = new ArrayList<Fragment>();
            } else {
                mFragmentList.clear();
            }

            // Reading the tags in order 0 to 2 rebuilds the same index-to-tab mapping that the
            // listener uses.
            for (int i = 0; i < 3; i++) {
                mFragmentList.add(mSupportFragmentManager.findFragmentByTag("tag" + i));
            }

            mSupportFragmentManager
                    .beginTransaction()
                    .show(mFragmentList.get(0))
                    .hide(mFragmentList.get(1))
                    .hide(mFragmentList.get(2))
                    .commit();
        }

    }


    /**
     * 初始化各模块Fragment
     */
    protected void initFragment() {
        // The insertion order fixes that mapping: indexes 0, 1 and 2 pair with rb_moduleOne,
        // rb_moduleTwo and rb_moduleThree.
        mFragmentList = new ArrayList<Fragment>();
        deliveryManageFragment = new DeliveryManageFragment();
        receiveFragment = new ReceiveFragment();
        mineFragment = new MineFragment();

        mFragmentList.add(deliveryManageFragment);
        mFragmentList.add(receiveFragment);
        mFragmentList.add(mineFragment);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onBackDown = false;
        // Back is handled by exit(), yet the method still returns false for it. Every other key
        // falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else {
            onBackDown = super.onKeyDown(keyCode, event);
        }
        return onBackDown;
    }

    public void exit() {
        // Example: a press at 10,000 ms with exitTime 0 shows the hint and stores 10,000. A second
        // press at 11,500 ms is only 1,500 ms later, so the activity finishes. A press at 12,500
        // ms instead would show the hint again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            showToast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            // The hint is cancelled first so it stops showing as the activity closes.
            toast.cancel();
            this.finish();
        }
    }

    /**
     * Reuses the single Toast and TextView built in initView, so it depends on initView having
     * run.
     */
    public void showToast(String text) {
        textView.setText(text);
        toast.show();
        isShowToast = true;
    }

    @Override
    protected void onPause() {
        // Hides a hint that is still showing when the activity leaves the foreground.
        if (isShowToast) {
            toast.cancel();
        }
        super.onPause();
    }
}
