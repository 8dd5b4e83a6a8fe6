/*
 * Ant task that loads a named class so its static initializers run; an unset or empty name does
 * nothing, and a class that cannot be found becomes a BuildException.
 */
package com.velvevo.scant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ant;

public class LoadStaticClass extends Ant {
	private String classToLoad = null;

	@Override
	public void execute() throws BuildException {
		if (classToLoad == null || classToLoad.equals(""))
			return;
		try {
			// Loading the class runs its static initializers.
			Class.forName(classToLoad);
		} catch (ClassNotFoundException e) {
			throw new BuildException("Class '" + classToLoad + "' defined in the xml init file is missing.");
		} catch (NoClassDefFoundError e) {
			throw new BuildException("Class '" + classToLoad + "' defined in the xml init file is missing.");
		}
	}

	public void setClassToLoad(String pClassToLoad) {
		this.classToLoad = pClassToLoad;
	}

	public String getClassToLoad() {
		return this.classToLoad;
	}
}
