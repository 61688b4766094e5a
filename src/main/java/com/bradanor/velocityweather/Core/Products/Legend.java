package com.bradanor.velocityweather.Core.Products;

import android.util.Pair;

import java.util.Collections;
import java.util.List;

/**
 * Represents a Legend for an image or product.
 */
public final class Legend {
  /**
   * The full product code of the image that this legend is for.
   */
  public final String productCode;
  /**
   * The name of the product configuration that this legend is for.
   */
  public final String productConfig;

  /**
   * Color and value label pairs of the items on the legend.
   */
  public final List<Pair<Integer, String>> items;

  public Legend(final String productCode, final String productConfig, final List<Pair<Integer, String>> items) {
    this.productCode = productCode;
    this.productConfig = productConfig;
    // A null list becomes an empty list, so items is never null. The unmodifiable wrapper is a
    // view, not a copy, so later changes to the caller's list still show here.
    this.items = items != null ? Collections.unmodifiableList(items) : Collections.<Pair<Integer, String>>emptyList();
  }

  /**
   * Quick access list of colors. Order agrees with {@link #items}.
   *
   * @return Array of colors for this legend.
   */
  public int[] getColors() {
    // Unboxing throws NullPointerException if any pair holds a null color.
    int[] colors = new int[items.size()];
    for (int i = 0; i < items.size(); i++) {
      colors[i] = items.get(i).first;
    }
    return colors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Legend legend = (Legend) o;

    // Compares code, config and items. hashCode below combines the same three fields, so equal
    // legends hash equally.
    if (productCode != null ? !productCode.equals(legend.productCode) : legend.productCode != null) return false;
    if (productConfig != null ? !productConfig.equals(legend.productConfig) : legend.productConfig != null)
      return false;
    return items != null ? items.equals(legend.items) : legend.items == null;
  }

  @Override
  public int hashCode() {
    int result = productCode != null ? productCode.hashCode() : 0;
    result = 31 * result + (productConfig != null ? productConfig.hashCode() : 0);
    result = 31 * result + (items != null ? items.hashCode() : 0);
    return result;
  }
}
