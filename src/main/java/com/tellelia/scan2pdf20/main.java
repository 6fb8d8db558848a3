/*
 * Start screen. onCreate publishes the activity in me, continues page numbering after the highest
 * pic_NNN.jpg in the files folder, and fills the grid from the thumb_NNN.jpg files. The capture
 * button copies the mono box into ChoosePhoto.Mono and opens CameraApiSamsung. The settings button
 * opens Prefs.
 */
package com.tellelia.scan2pdf20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The start screen: a grid of the pages saved so far and the control that starts a capture.
 * The capture screens reach it through me.
 */
public class main extends Activity {

	static main me;
	// Number of the last page saved; the capture screens pre-increment it.
	static int LastIndex = 0;
	// Picture heights for PrefQual Q1, Q2 and Q3; the width is three quarters of it.
	static int Q1_size = 2048;
	static int Q2_size = 1600;
	static int Q3_size = 1024;
	// Turned off when processing a picture runs out of memory.
	boolean AutoRotate = true;
	GridView grid;
	/**
	 * Pads to at least three digits: 7 gives 007, and 1000 stays 1000.
	 */
	DecimalFormat d3 = new DecimalFormat("000");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		setContentView(R.layout.main);
		grid = findViewById(R.id.gridPhotos);
		final CheckBox chkMono = findViewById(R.id.chkMono);
		findViewById(R.id.BtnCapture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read at the click, so the flag follows the box as it is when the capture starts.
				ChoosePhoto.Mono = chkMono.isChecked();
				startActivity(new Intent(main.this, CameraApiSamsung.class));
			}
		});
		findViewById(R.id.BtnSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(main.this, Prefs.class));
			}
		});
		// Continue after the highest page already saved, so no page is overwritten.
		LastIndex = 0;
		// LastIndex is static and outlives the activity, hence the reset; with pic_002 and pic_010
		// present the loop leaves 10.
		for (int n : Pages("pic_")) LastIndex = Math.max(LastIndex, n);
		GetPhotos();
	}

	// The numbers NNN of the files prefix_NNN.jpg in the files folder, in order.
	ArrayList<Integer> Pages(String prefix) {
		ArrayList<Integer> pages = new ArrayList<Integer>();
		String[] names = getFilesDir().list();
		if (names != null) {
			for (String name : names) {
				if (name.matches(prefix + "\\d+\\.jpg")) {
					// pic_010.jpg loses pic_ and .jpg, leaving 010, which parses as 10; an
					// unpadded pic_7.jpg matches too.
					pages.add(Integer.parseInt(name.substring(prefix.length(), name.length() - 4)));
				}
			}
		}
		// Numeric order, so 10 follows 2 whatever the padding.
		Collections.sort(pages);
		return pages;
	}

	// Update the grid view from the thumb_NNN.jpg files
	void GetPhotos() {
		// A snapshot taken now: pages saved later appear only after another GetPhotos call.
		final ArrayList<Integer> thumbs = Pages("thumb_");
		grid.setAdapter(new BaseAdapter() {
			public int getCount() { return thumbs.size(); }
			public Object getItem(int position) { return thumbs.get(position); }
			public long getItemId(int position) { return thumbs.get(position); }
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(main.this);
				// Page 10 reads thumb_010.jpg; a missing file decodes to null, leaving the cell
				// empty.
				iv.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/thumb_" + d3.format(thumbs.get(position)) + ".jpg"));
				return iv;
			}
		});
	}
}
