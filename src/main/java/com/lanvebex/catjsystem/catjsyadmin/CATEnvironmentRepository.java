package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATOptionRepository;
import com.lanvebex.catjsystem.CATRuntimeError;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvException;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

/**
 * Wraps one CATEnvironment. Edits stay in memory until flush saves them.
 */
public class CATEnvironmentRepository extends CATOptionRepository {

	private CATEnvironment _manager;

	public CATEnvironmentRepository(String name) {
		// If this fails, the error is thrown on, so no repository is made without its environment.
		try {
			_manager = new CATEnvironment(name);
		}
		catch (CATEnvException e) {
			throw new CATRuntimeError("Environment not found", e.getMessage());
		}
	}

	/**
	 * The session and map arguments are not used. A save failure is thrown on to the caller.
	 */
	public void flush(CATSession session, boolean map) {
		try {
			_manager.save();
		}
		catch (CATEnvException e) {
			throw new CATRuntimeError("Environment not saved", e.getMessage());
		}
	}

	/**
	 * In-memory edits are not discarded here.
	 */
	public void cancel(CATSession session, boolean map) {
	}

	public int getVariablesLength() {
		return _manager.getVariables().length;
	}

	public String getValue(String key, String defaut) {
		return _manager.getValue(key, defaut);
	}

	/**
	 * The change notification is sent before the value is applied.
	 */
	public void setValue(String key, String value) {
		sendNotification(getValueChangedNotification());
		_manager.setValue(key, value);
	}

	public String[] getVariables() {
		return _manager.getVariables();
	}

	/**
	 * As with setValue, the notification goes out before the variable is removed.
	 */
	public void delVariable(String key) {
		sendNotification(getValueChangedNotification());
		_manager.delVariable(key);
	}

}
