/*
 * Records smart data events through the engine's event builders. Each method creates one builder
 * for the given Engine, copies its arguments onto it and calls recordEvent. It then releases the
 * builder in a finally block, so the release runs even when a setter or recordEvent throws. Two
 * methods first translate an app-level enum into a smart data attribute value and skip recording
 * when no value results. The two-argument route detour method delegates to the four-argument one.
 */
package com.quanotra.SmartEco.SmartData;

import com.quanotra.EML.Engine;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.EML.SmartData.SmartDataBackOnTrackEventBuilder;
import com.quanotra.EML.SmartData.SmartDataBreadcrumbEventBuilder;
import com.quanotra.EML.SmartData.SmartDataDashboardEventBuilder;
import com.quanotra.EML.SmartData.SmartDataFindParkingEventBuilder;
import com.quanotra.EML.SmartData.SmartDataRouteArrivalEventBuilder;
import com.quanotra.EML.SmartData.SmartDataRouteDetourEventBuilder;
import com.quanotra.EML.SmartData.SmartDataRoutePresetChangedEventBuilder;
import com.quanotra.EML.SmartData.SmartDataSearchEventBuilder;
import com.quanotra.EML.SmartData.SmartDataSendToEventBuilder;
import com.quanotra.EML.SmartData.SmartDataSquareInteractionEventBuilder;
import com.quanotra.SmartEco.UI.RolodexListener;
import com.quanotra.SmartEco.Util.RouteCalcHandler;

import java.util.List;

/**
 * Static helpers for recording smart data events.
 */
public class RecordSmartDataEvent {

	/**
	 * This method records search event.
	 */
	public static void recordSearchEvent(Engine engine, String searchString, List<Integer> categoryList, SmartDataAttributeTypes.SearchLocationReferences searchLoc){

		// Built before the try so that the release in the finally block only runs on a builder
		// that was actually constructed.
		SmartDataSearchEventBuilder builder = new SmartDataSearchEventBuilder(engine);
		try{

			builder.setSearchKeyword(searchString);

			// categoryList must not be null; an empty list leaves the category attribute unset, so
			// a keyword-only search records no category.
			if(categoryList.size()>0)
			{
				builder.setSearchCategory(categoryList);
			}

			builder.setSearchLocationReference(searchLoc);

			// Recorded after every setter so the event carries the keyword, the categories and the
			// location reference.
			builder.recordEvent();

		} finally {
			builder.release();
		}
	}

	/**
	 * This method records square interaction event.
	 */
	public static void recordSquareInteractionEvent(Engine engine, String squareId, String providerId, RolodexListener.RolodexMotion motion) {

		// Stays null for any motion outside the three mapped ones, and in that case no builder is
		// created and no event is recorded.
		SmartDataAttributeTypes.SquareInteractions squareInteraction = null;
		switch (motion) {
		case ROLL_DOWN:
			squareInteraction = SmartDataAttributeTypes.SquareInteractions.ROLL_DOWN;
			break;
		case ROLL_UP:
			squareInteraction = SmartDataAttributeTypes.SquareInteractions.ROLL_UP;
			break;
		case TAP:
			squareInteraction = SmartDataAttributeTypes.SquareInteractions.TAP;
			break;
		default:
			break;
		}

		if (squareInteraction != null) {
			SmartDataSquareInteractionEventBuilder builder = new SmartDataSquareInteractionEventBuilder(engine);
			try {
				builder.setBuilderSquareId(squareId);
				builder.setBuilderSquareInteraction(squareInteraction);
				// The provider ID is optional: a null providerId records the event without that
				// attribute.
				if (providerId != null) {
					builder.setBuilderProviderId(providerId);
				}

				builder.recordEvent();

			} finally {
				builder.release();
			}
		}
	}

	/**
	 * This method records dashboard event
	 */
	public static void recordDashboardEvent(Engine engine, String visibleSquares) {

		SmartDataDashboardEventBuilder builder = new SmartDataDashboardEventBuilder(engine);
		
		try {
			// The visible-squares string is passed to the builder unchanged.
			builder.setBuilderSquaresVisible(visibleSquares);
			builder.recordEvent();
			
		} finally {
			builder.release();
		}
	}

	/**
	 * This method records send to event
	 */
	public static void recordSendToEventSuccess(Engine engine, boolean successful) {
		
		SmartDataSendToEventBuilder builder = new SmartDataSendToEventBuilder(engine);
		
		try {
			// Records only the success flag; for example, recordSendToEventSuccess(engine, false)
			// records a failed send.
			builder.setBuilderSendToSuccessful(successful);
			builder.recordEvent();
		} finally {
			builder.release();
		}
	}
	
	/**
	 * This method records breadcrumb event.
	 */
	public static void recordBreadcrumbEvent(Engine engine,  double averageSpeed, double heading, int speedLimit, SmartDataAttributeTypes.RoadTypes roadType, boolean onRoute){
		
		SmartDataBreadcrumbEventBuilder builder = new SmartDataBreadcrumbEventBuilder(engine);
		
		try {
			// The average speed is stored as the breadcrumb speed, alongside the heading, speed
			// limit, road type and on-route flag, all passed unconverted.
			builder.setBuilderSpeed(averageSpeed);
			builder.setBuilderHeading(heading);
			builder.setBuilderSpeedLimit(speedLimit);
			builder.setBuilderRoadType(roadType);
			builder.setBuilderOnRoute(onRoute);
			
			builder.recordEvent();
			
		} finally {
			builder.release();
		}
	}
	
	/**
	 * This method records route arrival event.
	 */
	public static void recordRouteArrivalEvent(Engine engine, float currentSpeed, float currentHeading, 
			SmartDataAttributeTypes.RoutePresets currentRoutePreset, String routeStart, String destinations, boolean isParking)
	{
		SmartDataRouteArrivalEventBuilder builder = new SmartDataRouteArrivalEventBuilder(engine);
		
		try{
			
			// The float speed and heading are passed to the builder as given, together with the
			// preset, the start and destinations strings, and the parking flag.
			builder.setBuilderArrivalSpeed(currentSpeed);
			builder.setBuilderArrivalHeading(currentHeading);
			builder.setBuilderArrivalRoutePreset(currentRoutePreset);
			builder.setBuilderArrivalRouteStart(routeStart);
			builder.setBuilderArrivalDestinations(destinations);
			builder.setBuilderArrivalIsParking(isParking);
			
			builder.recordEvent();
			
		} finally {
			builder.release();
		}
		
	}
	
	/**
	 * This method records route preset changed events.
	 */
	public static void recordRoutePresetChangedEvent(Engine engine, RouteCalcHandler.RouteOptType opt)
	{
		SmartDataRoutePresetChangedEventBuilder builder = new SmartDataRoutePresetChangedEventBuilder(engine);
		
		try{
			
			// Null means there is no preset to record: for Active the builder is still created and
			// released, but recordEvent is never called.
			SmartDataAttributeTypes.RoutePresets preset = null;
			
			switch(opt)
			{
			case Active:
				break;
				
			case Shortest:
				preset = SmartDataAttributeTypes.RoutePresets.ROUTE_PRESET_SHORTEST;
				break;
			case LeastFreeways:
				preset = SmartDataAttributeTypes.RoutePresets.ROUTE_PRESET_AVOID_FREEWAYS;
				break;
			case Pedestrian:
				preset = SmartDataAttributeTypes.RoutePresets.ROUTE_PRESET_PEDESTRIAN;
				break;
				
			// Every option type other than Active, Shortest, LeastFreeways and Pedestrian is
			// recorded as the fastest preset.
			default:
				preset = SmartDataAttributeTypes.RoutePresets.ROUTE_PRESET_FASTEST;
				break;
			}
			
			if(preset != null)
			{
				builder.setBuilderCurrentRoutePreset(preset);
				builder.recordEvent();
			}
			
		}finally{
			builder.release();
		}
	}

	/**
	 * Records a back-on-track event; all five values go to the builder unchanged, with dest as the
	 * destinations and start as the route start.
	 */
	public static void recordBackOnTrackEvent(Engine engine, String dest, String start, SmartDataAttributeTypes.RoutePresets preset, float speed, float heading)
	{
		SmartDataBackOnTrackEventBuilder builder = new SmartDataBackOnTrackEventBuilder(engine);
		
		try
		{
			builder.setBuilderBotDestinations(dest);
			builder.setBuilderBotRouteStart(start);
			builder.setBuilderBotRoutePreset(preset);
			builder.setBuilderBotSpeed(speed);
			builder.setBuilderBotHeading(heading);
			
			builder.recordEvent();	
		}
		finally
		{
			builder.release();
		}
	}
	
	/**
	 * Records a find-parking event that carries only the destination string.
	 */
	public static void recordFindParkingEvent(Engine engine, String destination)
	{
		SmartDataFindParkingEventBuilder builder = new SmartDataFindParkingEventBuilder(engine);
		
		try
		{
			
			builder.setBuilderFindParkingDestination(destination);
			builder.recordEvent();
		}
		finally
		{
			builder.release();
		}
	}
	
	public static void recordRouteDetourEvent(Engine engine, boolean cancelled)
	{
		// Uses 0 and an empty destination as filler; they reach the builder only if cancelled is
		// false, because the four-argument method skips them for cancelled detours.
		recordRouteDetourEvent(engine, 0, "", cancelled);
	}
	
	public static void recordRouteDetourEvent(Engine engine, float distance, String destination, boolean cancelled)
	{
		SmartDataRouteDetourEventBuilder builder = new SmartDataRouteDetourEventBuilder(engine);
		
		try
		{
			builder.setBuilderDetourCancelled(cancelled);
			
			// Distance and route are set only for a detour that was taken, so with cancelled true
			// only the cancelled flag is recorded.
			if(!cancelled)
			{
				builder.setBuilderDetourDistance(distance);
				builder.setBuilderDetourRoute(destination);
			}
			
			builder.recordEvent();
	
		}
		finally
		{
			builder.release();
		}
	}
}
