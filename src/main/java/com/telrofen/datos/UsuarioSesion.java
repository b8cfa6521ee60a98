/*
 * Holds the logged-in user's state in one static instance that every caller shares, so changes
 * made through the Lombok setters are seen by all holders of get().
 */
package com.telrofen.datos;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UsuarioSesion {

    private static final UsuarioSesion usuarioSesion = new UsuarioSesion();

    private boolean logged;
    private int id;
    private String name;
    private String token;
    private List<UsuarioAudiencias> usuarioAudiencias = new ArrayList<>();

    public static UsuarioSesion get() {
        return usuarioSesion;
    }
}
