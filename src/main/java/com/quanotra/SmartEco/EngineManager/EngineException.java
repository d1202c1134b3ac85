/*
 * Unchecked exception carrying an engine error code; built from a message it holds ERROR_NONE, and
 * toString shows the code only when it differs from ERROR_NONE.
 */
package com.quanotra.SmartEco.EngineManager;

import com.quanotra.EML.Engine;

public class EngineException extends RuntimeException
{
	private static final long serialVersionUID = 5327528277065501663L;
	
	private Engine.Error mEngineError;
	
	public EngineException(Engine.Error error)
    {
		mEngineError = error;
    }

	public EngineException(String string)
	{
		super(string);
		mEngineError = Engine.Error.ERROR_NONE;
	}

	@Override
	public String toString()
	{
		return (Engine.Error.ERROR_NONE != mEngineError) ? "Engine Exception: " + mEngineError.toString() : super.toString();
	}
	
	public Engine.Error getError()
	{
		return mEngineError;
	}
}
