/*
 * Verifies a login by posting parameters to a given URL while a modal progress dialog is shown,
 * and saves the response body to a file. It then fills the UsuarioSesion singleton from that file.
 * The steps run in AsyncTask order: onPreExecute shows the dialog, doInBackground posts and saves,
 * and onPostExecute loads the session only for a non-null result before dismissing the dialog.
 * cargarUsuarioSesion is public and static so the session can be rebuilt from the saved file
 * without any network call.
 */
package com.telrofen.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.UsuarioAudiencias;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.HTTPGetPostUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskVerificarLogin extends AsyncTask<String,String,String> {
    /**
     * Used only to build the progress dialog, so it must be a context that can show dialogs.
     */
    private Context context;
    private String url;
    /**
     * Passed unchanged to HTTPGetPostUtility.sendPostRequest together with url.
     */
    private Map<String, String> urlParameters;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; the null check there covers a task
     * whose onPreExecute never ran.
     */
    private ProgressDialog dialogo;

    public TaskVerificarLogin(Context context, String url, Map<String, String>urlParameters){
        this.context = context;
        this.url = url;
        this.urlParameters = urlParameters;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //Inicia el cuadro de dialogo de progreso
        dialogo = new ProgressDialog(this.context);
        dialogo.setTitle(Configuracion.getString(R.string.verficando_usuario));
        dialogo.setMessage(Configuracion.getString(R.string.espere));
        // Neither back nor outside touches close the dialog, so the user waits until onPostExecute
        // dismisses it.
        dialogo.setCancelable(false);
        dialogo.setCanceledOnTouchOutside(false);
        dialogo.setIndeterminate(true);
        dialogo.show();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // HTTPGetPostUtility is used through static calls with no connection object, so
            // reading must follow this send. The finally block disconnects whether or not the read
            // succeeds.
            HTTPGetPostUtility.sendPostRequest(this.url,this.urlParameters);
            //Obtiene la respuesta
            String[] response = HTTPGetPostUtility.readMultipleLinesRespone();
            //Armamos un String respuesta que guarda toda la respuesta
            StringBuilder responseBuilder = new StringBuilder();
            // Lines are joined with no separator, which keeps a JSON body valid. For example, the
            // lines {"logged": and true} become {"logged":true}.
            for (String line: response) {
                responseBuilder.append(line);
            }
            //Guarda el JSON en un archivo para utilizarlo sin conexion

            try {
                File archivoJson = archivoJsonLogin();
                // The old file is removed only when online. The write below recreates it in either
                // case, and a write failure is only printed.
                if(archivoJson.exists() && Conectividad.tieneInternet()){
                    FileUtils.forceDelete(archivoJson);
                }
                IOUtils.write(responseBuilder.toString(),new FileOutputStream(archivoJson), Charsets.UTF_8);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The response is returned even if saving it failed. onPostExecute reads the file
            // rather than this string, so the session would then come from an older file or not
            // load at all.
            return responseBuilder.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            HTTPGetPostUtility.disconnect();
        }
        // Null is returned only when sending or reading threw IOException.
        return null;

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The content of result is not used; any non-null value triggers loading from the saved
        // file.
        if(result != null){
            cargarUsuarioSesion();
        }
        if(this.dialogo != null) this.dialogo.dismiss();
    }

    /**
     * Expects a JSON object with an optional "user" entry holding id, name and token, an optional
     * "audiencias" array, and a required boolean "logged". Fields set before a JSONException is
     * thrown stay set on the session.
     */
    public static void cargarUsuarioSesion(){
        try {
            File archivoJsonLogin = archivoJsonLogin();
            if(archivoJsonLogin.exists()){
                String jsonString = null;

                try {
                    jsonString = IOUtils.toString(new FileInputStream(archivoJsonLogin), Charsets.UTF_8);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonLoguin = new JSONObject(jsonString);
                    // optString returns a nested object as its JSON text, so "user" can be either
                    // an object or a string containing JSON before it is parsed again below.
                    String jsonUser =jsonLoguin.optString("user");
                    if(jsonUser != null && jsonUser.length() > 0){
                        JSONObject user = new JSONObject(jsonUser);
                        String id = user.getString("id");
                        // The id arrives as a string and is parsed into an int; for example "42"
                        // becomes 42.
                        int iduser = Integer.parseInt(id);
                        UsuarioSesion.get().setId(iduser);
                        String nombre = user.getString("name");
                        UsuarioSesion.get().setName(nombre);
                        String token = user.getString("token");
                        UsuarioSesion.get().setToken(token);
                    }


                    String audiencias = jsonLoguin.optString("audiencias");
                    if(audiencias != null && audiencias.length() > 0){
                        // A new list replaces the session's audiences wholesale instead of adding
                        // to them.
                        List<UsuarioAudiencias> listaAudiencias = new ArrayList<>();
                        JSONArray jsonAudiencias = new JSONArray(audiencias);

                        for (int i = 0; i < jsonAudiencias.length(); i++){
                            JSONObject audiencia = jsonAudiencias.getJSONObject(i);

                            UsuarioAudiencias aud = new UsuarioAudiencias();

                            // Each element needs id, id_usuario and id_audiencia as numeric
                            // strings, and the local id is reused for all three parses.
                            int id = Integer.parseInt(audiencia.getString("id"));
                            aud.id = id;
                            id = Integer.parseInt(audiencia.getString("id_usuario"));
                            aud.id_usuario = id;
                            id = Integer.parseInt(audiencia.getString("id_audiencia"));
                            aud.id_audiencia = id;
                            listaAudiencias.add(aud);
                        }

                        UsuarioSesion.get().setUsuarioAudiencias(listaAudiencias);
                    }

                    // This only ever sets logged to true and never clears it. A missing "logged"
                    // key throws JSONException, which is caught below after the user and audiences
                    // are already stored.
                    if(jsonLoguin.getBoolean("logged")){
                        Configuracion.d("FLL TaskVerificaLogin", "cargarUsuarioSesion");
                        UsuarioSesion.get().setLogged(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The login file lives in the parameters storage path, under a name from string resources, and
     * both the task and cargarUsuarioSesion use it.
     */
    public static File archivoJsonLogin() throws IOException {
        return FileUtils.getFile(Almacenamiento.pathParametros(), Configuracion.getString(R.string.archivo_p88_login));
    }

}
