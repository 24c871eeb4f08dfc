/*
 * Single-method callback that receives a size index for changing text size.
 */
package com.renrania.interfaces;

public interface IChangeFont {
	void changeSize(int sizeIndex);
}
