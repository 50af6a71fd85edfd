/*
 * Shows the user's delivery addresses in a list and keeps that list in step with the server and
 * with the add/edit screen. onCreate builds the views, requests the list behind a progress
 * indicator, then wires the back and add buttons. The shared addresses list is the adapter's only
 * data source: the server load appends to it, results from AddAddressActivity add or replace
 * entries, and each row's buttons delete, edit or mark it as default. The adapter is created on
 * the first data that arrives and only refreshed after that, while editingIndex links an edit tap
 * to the result that comes back from it.
 */
package cn.tm.taskmall.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tm.R;
import cn.tm.taskmall.entity.Address;
import cn.tm.taskmall.view.SVProgressHUD;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理收货地址
 */
public class AddressActivity extends BaseActivity implements OnClickListener {

	private TextView titleView;

	private RelativeLayout  menuButton;

	private ListView        listView;

	private TextView        addAddressView;

	private AddressAdapter  adapter;

	/**
	 * Position of the row whose edit screen is open, or -1 when none; the row's edit listener sets
	 * it and the request-code-2 result clears it.
	 */
	private int             editingIndex    = -1;

	/**
	 * Backing list for the adapter; it is created in initViews, so it is not null when the load or
	 * a result arrives.
	 */
	private List<Address>   addresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run first, because loadAddresses uses titleView and the progress
		// indicator that it creates.
		initViews();

		loadAddresses();

		bindListeners();
	}

	private void initViews() {
		setContentView(R.layout.activity_address);
		titleView = (TextView) findViewById(R.id.tv_title);
		menuButton = (RelativeLayout) findViewById(R.id.btn_menu);
		listView = (ListView) findViewById(R.id.lv_detail);
		addAddressView = (TextView) findViewById(R.id.tv_add_address);
		mSVProgressHUD = new SVProgressHUD(this);

		addresses = new ArrayList<Address>();
	}

	private void loadAddresses() {
		titleView.setText("管理收货地址");
		mSVProgressHUD.showWithStatus("加载中...");
		getAddressList(new DataBackCallback() {
			@Override
			public void onDataBackListener(final String json, int code) {
				if (code == 200) {
					handleAddressList(json);
				}
				// The indicator is dismissed for any response code; only 200 fills the list, so a
				// failed load leaves it empty with no message.
				mSVProgressHUD.dismiss();
			}
		});
	}

	private void handleAddressList(String json) {
		Gson g = new Gson();
		List<Address> addr = null;
		try {
			// Gson reads the element type from the anonymous TypeToken subclass; a malformed body
			// is logged and leaves addr null, so the list stays as it was.
			addr = g.fromJson(json, new TypeToken<List<Address>>() {}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (addr != null) {
			// Appends to whatever the list already holds; the only call comes from the load
			// started in onCreate.
			addresses.addAll(addr);
			// Whichever of this method and onActivityResult sees data first creates and attaches
			// the adapter; later calls only refresh it.
			if (adapter == null) {
				adapter = new AddressAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void bindListeners() {
		menuButton.setOnClickListener(this);
		addAddressView.setOnClickListener(this);
	}

	/*
	 * 此处仅是AddAddressActivity 返回
	 * resultCode ==1 返回保存，2 返回为编辑并删除
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Address address = null;
		if (data != null) {
			address = (Address) data.getSerializableExtra("address");
		}

		// A new address was saved as default: every existing default flag is cleared, so only the
		// new entry appended below carries YES.
		if (requestCode == 1 && resultCode == 1) {
			if (address != null && "YES".equals(address.isDefault)) {
				for (int i = 0; i < addresses.size(); i++) {
					if ("YES".equals(addresses.get(i).isDefault)) {
						addresses.get(i).isDefault = "NO";
					}
				}
			}

		} else if (requestCode == 2 && resultCode == 2) {
			// An edited address came back: if it is now the default, every flag is cleared; the
			// old entry at editingIndex is then removed and the returned copy appended, so an
			// edited row moves to the end of the list.
			if (address != null && "YES".equals(address.isDefault)) {
				for (int i = 0; i < addresses.size(); i++) {
					addresses.get(i).isDefault = "NO";
				}
			}
			if (editingIndex != -1) addresses.remove(editingIndex);
			editingIndex = -1;
		}

		// Runs for any result that carries an address, whatever its codes; a result with no data
		// only refreshes the list.
		if (address != null) addresses.add(address);

		if (adapter == null) {
			adapter = new AddressAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_menu:
			finish(this);
			break;
		case R.id.tv_add_address:
			intent = new Intent(this, AddAddressActivity.class);
			// Request code 1 marks an add, which the first branch of onActivityResult matches.
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * 收货地址显示适配器
	 */
	class AddressAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getAddress(position);
		}

		@Override
		public int getCount() {
			return addresses.size();
		}

		public Address getAddress(int position) {
			return addresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AddressViewHolder holder = null;
			// View-holder reuse: the child views are looked up once per inflated row and cached in
			// its tag, and recycled rows reuse that holder.
			if (convertView == null) {
				holder = new AddressViewHolder();
				convertView = View.inflate(AddressActivity.this, R.layout.item_address, null);
				holder.receiverView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.contactView = (TextView) convertView.findViewById(R.id.tv_contact);
				holder.detailView = (TextView) convertView
					.findViewById(R.id.tv_detail_address);
				holder.defaultView = (TextView) convertView
					.findViewById(R.id.tv_defaultaddress);
				holder.editView = (TextView) convertView.findViewById(R.id.tv_edit);
				holder.deleteView = (TextView) convertView.findViewById(R.id.tv_del);
				convertView.setTag(holder);
			} else {
				holder = (AddressViewHolder) convertView.getTag();
			}

			Address addr = getAddress(position);

			holder.receiverView.setText(addr.receiver);
			holder.contactView.setText(addr.contact);
			holder.detailView.setText(addr.province + addr.city + addr.district + addr.addr);
			Drawable icon = null;
			if ("YES".equals(addr.isDefault)) {
				icon = getResources().getDrawable(R.drawable.address_checkbox_default);
				icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			} else {
				icon = getResources().getDrawable(R.drawable.address_checkbox);
				icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			}
			holder.defaultView.setCompoundDrawables(icon, null, null, null);
			holder.defaultView.setCompoundDrawablePadding((int) getResources()
				.getDimension(R.dimen.x10));
			// Clickable state and text are reset before the default check because a recycled row
			// may still hold the previous row's state.
			holder.defaultView.setClickable(true);
			holder.defaultView.setText("设为默认");
			if ("YES".equals(addr.isDefault)) {
				holder.defaultView.setClickable(false);
				holder.defaultView.setText("默认地址");
			}
			// Listeners are rebound on every getView call, so they capture the position the
			// recycled row now shows.
			holder.editView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editingIndex = position;
					Intent intent = new Intent(AddressActivity.this,
						AddAddressActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("address", getAddress(position));
					intent.putExtras(bundle);
					// Request code 2 marks an edit; onActivityResult uses editingIndex to replace
					// this entry.
					startActivityForResult(intent, 2);
				}
			});
			holder.deleteView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Address target = getAddress(position);
					delAddress(target.id, new DataBackCallback() {
						@Override
						public void onDataBackListener(final String json, int code) {
							// The row is removed by object rather than by index, and only after
							// the server answers 204, so a shifted position cannot remove a
							// different entry.
							if (code == 204) {
								addresses.remove(target);
								adapter.notifyDataSetChanged();
							}
						}
					});
				}
			});
			holder.defaultView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Address composeAddress = getAddress(position);
					// The flag is set on the shared object before the request; on 204 every other
					// row is cleared, e.g. tapping row 2 of 3 leaves rows 0 and 1 as NO and row 2
					// as YES.
					composeAddress.isDefault = "YES";
					updateAddress(composeAddress, new DataBackCallback() {
						@Override
						public void onDataBackListener(final String json, int code) {
							if (code == 204) {
								for (int i = 0; i < addresses.size(); i++) {
									if (i != position) {
										addresses.get(i).isDefault = "NO";
									}
								}
								adapter.notifyDataSetChanged();
							}
						}
					});
				}
			});
			return convertView;
		}

		class AddressViewHolder {

			TextView receiverView;

			TextView contactView;

			TextView detailView;

			TextView defaultView;

			TextView editView;

			TextView deleteView;

		}
	}
}
