package com.quanotra.EML.Navigation;

/** Defines possible outcomes of a Location query. */
public enum RDSMioResultType {
  /**
   * Ordinals run from RDSMIO_OK at 0 to RDSMIO_FAILED_DB_POI_SEARCH at 14, with RDSMIO_FAILED at
   * 6. Adding constants anywhere but the end shifts later ordinals.
   */
  RDSMIO_OK///< Operation successfully finished. 
  , RDSMIO_THRESHOLD_REACHED
  , RDSMIO_DB_ADDRESS_INFO_NOT_FOUND///< Provided address information cannot be matched. 
  , RDSMIO_ADDRESS_RESOLVED_TO_CLOSEST///< Provided address information has been resolved to closest result. 
  , RDSMIO_ADDRESS_PATTERNS_NOT_COINCIDE
  , RDSMIO_DB_DATA_NOT_FOUND///< Database does not contain requested data. 
  , RDSMIO_FAILED///< Unspecified failure. 
  , RDSMIO_FAILED_CACHE
  , RDSMIO_FAILED_REQUEST
  , RDSMIO_FAILED_PLACE
  , RDSMIO_FAILED_DB///< Database error occurred. 
  , RDSMIO_FAILED_DB_INIT///< Database initialization failed. 
  , RDSMIO_FAILED_DB_FETCH_DATA///< Database error occurred while fetching data. 
  , RDSMIO_FAILED_DB_NLT_SEARCH
  , RDSMIO_FAILED_DB_POI_SEARCH///< Database error occurred during POI search. 
}
