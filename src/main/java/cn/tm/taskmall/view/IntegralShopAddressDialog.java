/*
 * Collects a recipient name, phone, address and postcode in a dialog. Each setter stores its value
 * in a String field and also writes it into the matching EditText once that exists, so callers may
 * fill the dialog before it is shown. onCreate inflates the layout, binds the views and then
 * re-applies the stored values. Each getter reads the live EditText text.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

import cn.tm.R;

public class IntegralShopAddressDialog extends BaseDialog {
    /**
     * Values from the setters, kept so onCreate can copy them into the views once they are
     * inflated.
     */
    private String mNameText;
    private String mPhoneText;
    private String mAddressText;
    private String mPostCodeText;

    /**
     * Null until onCreate runs, which is why every setter and getter checks them first.
     */
    private EditText mName;
    private EditText mPhone;
    private EditText mAddress;
    private EditText mPostCode;

    private TextView mEnter;

    public IntegralShopAddressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integral_shop_address_dialog);
        ((TextView) findViewById(R.id.tv_name_tip)).setText(Html.fromHtml(context.getResources().getString(R.string.integral_name_tip)));
        ((TextView) findViewById(R.id.tv_phone_tip)).setText(Html.fromHtml(context.getResources().getString(R.string.integral_phone_tip)));
        findViewById(R.id.ll_close).setOnClickListener(this);
        mName = (EditText) findViewById(R.id.et_name);
        mPhone = (EditText) findViewById(R.id.et_phone);
        mAddress = (EditText) findViewById(R.id.et_address);
        mPostCode = (EditText) findViewById(R.id.et_postcode);
        mEnter = (TextView) findViewById(R.id.tv_enter);
        // The dialog itself is the click listener for both the close area and the enter button.
        mEnter.setOnClickListener(this);
        // Apply values that were set before the views existed
        setName(mNameText);
        setPhone(mPhoneText);
        setAddress(mAddressText);
        setPostCode(mPostCodeText);
    }

    public void setName(String name) {
        mNameText = name;
        if (mName != null) {
            mName.setText(name);
        }
    }
    /**
     * Returns what is in the field now, including user edits, not mNameText; before onCreate it
     * returns null even if setName was called.
     */
    public String getName() {
        String name = null;
        if (mName != null) {
            name = mName.getText().toString();
        }
        return name;
    }
    /**
     * Same pattern as setName: cache first, then update the view only if it exists.
     */
    public void setPhone(String Phone) {
        mPhoneText = Phone;
        if (mPhone != null) {
            mPhone.setText(Phone);
        }
    }
    public String getPhone() {
        String Phone = null;
        if (mPhone != null) {
            Phone = mPhone.getText().toString();
        }
        return Phone;
    }

    public void setAddress(String address) {
        mAddressText = address;
        if (mAddress != null) {
            mAddress.setText(address);
        }
    }
    public String getAddress() {
        String address = null;
        if (mAddress != null) {
            address = mAddress.getText().toString();
        }
        return address;
    }

    public void setPostCode(String postCode) {
        mPostCodeText = postCode;
        if (mPostCode != null) {
            mPostCode.setText(postCode);
        }
    }
    /**
     * Like the other getters, yields null before the layout is inflated.
     */
    public String getPostCode() {
        String postCode = null;
        if (mPostCode != null) {
            postCode = mPostCode.getText().toString();
        }
        return postCode;
    }
}
