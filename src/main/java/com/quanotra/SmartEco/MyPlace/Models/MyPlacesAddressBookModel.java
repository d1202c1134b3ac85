/*
 * Abstract address-book model that only forwards the configuration mode to
 * MyPlacesPersistenceListModel.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;

abstract class MyPlacesAddressBookModel
  extends MyPlacesPersistenceListModel
{
  public MyPlacesAddressBookModel(MyPlacesConfiguration.ConfigurationMode configMode)
  {
    super(configMode);
  }
}
