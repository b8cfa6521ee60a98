/*
 * A row with a horizontal pager of links, one page per RenglonRack.Link, each showing its text
 * and, when given, its colours and image. Tapping a page opens the link's URL in an activity
 * hosting FragmentoWeb before Jelly Bean, and in a DialogoWeb dialog otherwise.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.rack.dinamico.RenglonRack;
import com.telrofen.ui.widget.DialogoWeb;
import com.telrofen.ui.widget.FragmentoWeb;

import java.util.List;

public class VistaRedes extends LinearLayout implements VistaRenglon {

	private ViewPager pager;
	private List<RenglonRack.Link> links;

	public VistaRedes(Context context) {
		super(context);
		inflate(context, R.layout.dinamico_redes, this);
	}

	@Override
	public void configurar(RenglonRack configuracion) {
		// The pager and the link list are set only here, so the adapter cannot work before
		// configurar runs.
		pager = findViewById(R.id.contenedor_redes);
		links = configuracion.getLinks();
		pager.setAdapter(new Adapter());
	}

	private class Adapter extends PagerAdapter {

		@Override
		public int getCount() {
			return links.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inflated without attaching it, so its layout parameters come from the
			// container; it is then added by hand below, as PagerAdapter expects.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.dinamico_red, container, false);
			final RenglonRack.Link link = links.get(position);
			ImageView imagen = view.findViewById(R.id.red_imagen);
			TextView texto = view.findViewById(R.id.red_texto);
			texto.setText(link.getText());
			if (link.getTextColor() != null) {
				texto.setTextColor(Color.parseColor(link.getTextColor()));
			}
			if (link.getBackgroundColor() != null) {
				view.setBackgroundColor(Color.parseColor(link.getBackgroundColor()));

			}
			// A null image leaves the ImageView as the layout defines it.
			if (link.getImage() != null) {
				Glide.with(view).load(link.getImage()).into(imagen);
			}

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = link.getUrl();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						Intent intent = new Intent(getContext(), ActividadDeFragmento.class);
						intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
						intent.putExtra("FragmentoWeb.URL", url);
						getContext().startActivity(intent);
					} else {
						// Ignores the tap while a web dialog is already open, so quick repeated
						// taps don't stack dialogs.
						if (DialogoWeb.isShowing()) {
							return;
						}
						DialogoWeb
								.newInstance(url)
								.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "link");
					}
				}
			});

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
