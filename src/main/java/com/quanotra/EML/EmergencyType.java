/*
 * Categories of emergency service, plus an UNKNOWN value.
 */
package com.quanotra.EML;

public enum EmergencyType
{
   EmergencyType_UNKNOWN,
   EmergencyType_POLICE,
   EmergencyType_HOSPITAL,
   EmergencyType_CAR_REPAIR
}
