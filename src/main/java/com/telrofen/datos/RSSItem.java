/*
 * Holds one feed item's text fields and its image; Lombok generates accessors, equals, hashCode
 * and toString over all seven fields.
 */
package com.telrofen.datos;

import android.graphics.Bitmap;

import lombok.Data;

@Data
public class RSSItem {

    private String category;
    private String pubDate;
    private String title;
    private String creator;
    private String description;
    private String link;
    private Bitmap bitmapItem;

}
