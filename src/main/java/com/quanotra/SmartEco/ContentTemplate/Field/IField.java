/*
 * Contract for binding one data object's value into a view.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

public interface IField<T>
{
	public boolean bindView(T dataWrapper, View view);
}
