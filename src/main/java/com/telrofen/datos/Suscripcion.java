/*
 * Holds a subscription's SKU, description and billing details. Equality and hash codes use the sku
 * alone.
 */
package com.telrofen.datos;

import com.android.billingclient.api.SkuDetails;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "sku")
public class Suscripcion {

    private String sku;
    private String descripcion;
    private SkuDetails skuDetails;

}
