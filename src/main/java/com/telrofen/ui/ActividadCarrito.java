/*
 * Shows the line items (Partida) of one document as a cart list, lets the user raise or lower each
 * quantity, and shares the cart as a plain-text order. onCreate reads the document id from the
 * intent, loads its rows through Database and binds them to the inner Adapter. Every quantity
 * change writes the row back, then recargarLista reloads the whole list and refreshes the item
 * count and total. The partidas field is the one list read by the adapter, the total and the
 * message builder, so it must be replaced before the adapter is notified.
 */
package com.telrofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.nativo.R;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ActividadCarrito extends AppCompatActivity {

  /**
   * Document whose rows are listed; set once in onCreate and reused by every reload and count
   * query.
   */
  private long idDocumento;
  private List<Partida> partidas;
  private Adapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lista_carrito);

    // getExtras returns null when the intent carries no extras, so launching without them fails
    // here; getLong yields 0 when only this key is absent.
    idDocumento = getIntent().getExtras().getLong("com.telrofen.DOCUMENTO_ID");
    partidas = Database.partidasDeDocumento(idDocumento);

    ListView list = findViewById(R.id.lista_carrito);
    // The adapter is kept in a field so recargarLista can notify it after swapping the list.
    list.setAdapter(adapter = new Adapter());

    actualizarCuenta();
  }

  /**
   * Replaces the list with a fresh query instead of patching it, so deleted rows disappear and
   * changed quantities show; the adapter reads partidas on every call, so notifying after the swap
   * is enough.
   */
  private void recargarLista() {
    partidas = Database.partidasDeDocumento(idDocumento);
    adapter.notifyDataSetChanged();
    actualizarCuenta();
  }

  public void cerrarCarrito(View view) {
    finish();
  }

  /**
   * Hands the order text to any activity that accepts ACTION_SEND with type text/plain.
   */
  public void enviaMensaje(View view) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    String messageForWhatsApp = armarMensaje();

    intent.putExtra(Intent.EXTRA_TEXT, messageForWhatsApp);
    intent.setType("text/plain");
    startActivity(intent);
  }

  private String armarMensaje() {
    StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append("¡Hola!");

    messageBuilder.append(" Quiero solicitar estos productos:\n");
    messageBuilder.append("\n");

    NumberFormat formatoPrecio = NumberFormat.getCurrencyInstance(Configuracion.getLocaleMx());

    for (Partida partida : partidas) {
      Item item = partida.item;
      String precio = formatoPrecio.format(item.precio);
      // Locale.US keeps the %d quantity in ASCII digits whatever the device locale is.
      String producto = String.format(Locale.US, "%d x %s - %s %s", partida.cantidad, item.sku, item.titulo, precio);
      messageBuilder.append(producto);
      messageBuilder.append("\n");
    }
    messageBuilder.append("\n");

    String total = formatoPrecio.format(sumarTotal());
    messageBuilder.append("Total: ").append(total).append("\n");

    messageBuilder.append("\n");
    messageBuilder.append("¡Gracias!");

    return messageBuilder.toString();
  }

  private void actualizarCuenta() {
    // The count comes from its own database query rather than partidas.size().
    long cuenta = Database.contarPartidasDeDocumento(idDocumento);
    TextView numeroElementos = findViewById(R.id.cuenta_elementos);
    numeroElementos.setText(String.format(Locale.US,"%d elementos", cuenta));

    BigDecimal total = sumarTotal();
    TextView valorPrecio = findViewById(R.id.total_precio);
    NumberFormat formatoPrecio = NumberFormat.getCurrencyInstance(Configuracion.getLocaleMx());
    valorPrecio.setText(formatoPrecio.format(total));


  }

  /**
   * Sums price times quantity over partidas, refreshing each item before its price is read; an
   * empty cart gives zero. Example: prices 10 and 2.50 with quantities 2 and 3 give 20 + 7.50 =
   * 27.50.
   */
  @NonNull
  private BigDecimal sumarTotal() {
    BigDecimal total = BigDecimal.ZERO;
    for (Partida partida : partidas) {
      partida.item.refresh();
      total = total.add(partida.item.precio.multiply(BigDecimal.valueOf(partida.cantidad.intValue())));
    }
    return total;
  }

  /**
   * Adds one unit and persists it; a failed update is only logged, and the reload then shows
   * whatever the database holds.
   */
  private void agregar(Partida partida) {
    partida.cantidad += 1;
    try {
      partida.update();
    } catch (SQLException e) {
      Configuracion.e(e);
    }
    recargarLista();
  }

  /**
   * Removes one unit; when the quantity drops below 1 (for example 1 becomes 0) the row is deleted
   * instead of stored, so the cart never keeps a row with quantity zero.
   */
  private void remover(Partida partida) {
    partida.cantidad -= 1;
    try {
      if (partida.cantidad < 1) {
        partida.delete();
      }else {
        partida.update();
      }
    } catch (SQLException e) {
      Configuracion.e(e);
    }
    recargarLista();
  }

  /**
   * Reads the activity's partidas field on each call, so it always reflects the list last loaded
   * by onCreate or recargarLista.
   */
  private class Adapter extends BaseAdapter {

    @Override
    public int getCount() {
      return partidas.size();
    }

    @Override
    public Object getItem(int i) {
      return partidas.get(i);
    }

    @Override
    public long getItemId(int i) {
      Partida partida = (Partida)getItem(i);
      // The row id is narrowed with intValue before widening to the long id that ListView expects.
      return partida.id.intValue();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      final Partida partida = (Partida) getItem(i);
      // Recycled row views are reused; the listeners below are set again on every bind so the
      // buttons act on the row now shown, not the one the view last held.
      if (view == null) {
        view = LayoutInflater.from(ActividadCarrito.this).inflate(R.layout.item_carrito, viewGroup, false);
      }

      TextView descripcion = view.findViewById(R.id.descripcion);
      TextView sku = view.findViewById(R.id.sku);
      TextView precio = view.findViewById(R.id.precio);
      TextView cantidad = view.findViewById(R.id.cantidad);
      Button agregar = view.findViewById(R.id.agregar);
      Button remover = view.findViewById(R.id.remover);

      descripcion.setText(partida.item.titulo);
      sku.setText(partida.item.sku);
      precio.setText(NumberFormat.getCurrencyInstance(Configuracion.getLocaleMx()).format(partida.item.precio));
      cantidad.setText(String.format(Locale.US, "%d", partida.cantidad));

      agregar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          agregar(partida);
        }
      });
      remover.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          remover(partida);
        }
      });

      return view;
    }
  }
}
