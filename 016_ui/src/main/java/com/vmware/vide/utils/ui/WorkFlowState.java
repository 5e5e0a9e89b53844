package com.vmware.vide.utils.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;

/**
 * Describes one workflow state and forwards every call to its implementation class by reflection.
 * Methods are looked up by name on each call, and the instance is created on the first call.
 */
public class WorkFlowState {

   /**
    * The POS_* values go in position and are read relative to positionAnchor.
    */
   public static final int POS_BEFORE = -1;
   public static final int POS_ANY = 0;
   public static final int POS_AFTER = 1;
   public static final int POS_AT = 2;

   
   /**
    * A human-readable state name. Intended to be displayed on the title area of the workflow
    * wizard.
    */
   public String name;
   
   /**
    * A full class name of an implementation class of this state.
    * 
    * The class might implement the methods that are invoked reflectively:
    * isHidden(), isRequired(), isValid(), setParameters(), init().
    * 
    * A parameterized constructor might be provided by the state implementation class, which 
    * can take one string or more arguments.
    * 
    * The constructor arguments might be provided through state definition, 
    * and would be used to create the instance. If no arguments are provided, then 
    * a default no-argument constructor is called.
    * 
    * The constructor arguments are assumed to be of String type. Arrays, objects, primitive types
    * are not supported.
    */
   public String className;
   
   /**
    * The java class instance, created with the {@code className}. 
    * It is used to invoke the implementation class' methods.
    */
   public Object instance; // Instance of the above class
   
   
   /**
    * The state is inserted at a certain position in the workflow.
    * <p>
    * This attribute defines the relative position of the state. It is used in conjunction 
    * with {@code positionAnchor} attribute.
    * <center>
    * <table>
    * <tr><td>Value</td><td>Definition</td><tr>
    * <tr><td>POS_BEFORE (= -1)</td><td>BEFORE anchor</td><tr>
    * <tr><td>POS_ANY (= 0)</td><td>automatic placement by Wizard</td><tr>
    * <tr><td>POS_AFTER (= 1)</td><td>AFTER anchor</td><tr>
    * <tr><td>POS_AT (= 2)</td><td>AT the anchor (overwrite the original anchor)</td><tr>
    * </table>
    * </center>
    */
   public int position; // one of the POS_* values
   
   /**
    * Ref whose {@code position} is used as an anchor.
    */
   public String positionAnchor; // positioning anchor name
   
   /**
    * Key-value pairs (all strings) to be given to the state implementation class
    * as parameters. Parameters defined here always override the input params 
    * when invoking the {@code setParameters} method.
    */
   public HashMap<String, String> stateParams;
   
   /**
    * ID of the plugin that provided this state. Is needed to help initialize
    * the classloader properly to create the instance of the state implementation
    * class.
    */
   protected String provider;   
   
   /**
    * The name of the plugin's {@code Activator} class. By default the name
    * "Activator" is assumed. If the state provider uses a different name, the
    * actual name of the Activator class can be provided to let it be processed properly.
    */
   protected String activator;
   
   /**
    * Hidden flag, as reported by the state's {@code isHidden} method. If set, indicates
    * that this state must be hidden on the Wizard pages.
    */
   protected Object hidden;   // Boolean (null if not determined yet)
   
   /**
    * Required flag, as reported by the state's {@code isRequired} method. If set, the state
    * must be visited by user before the Finish button of the Wizard is activated.
    */
   protected Object required; // Boolean (null if not determined yet)
   
   /**
    * The list of the constructor parameters. Since the parameterized constructor is optional,
    * this list might be null for most of the states.
    */
   public ArrayList<String> constructorArguments;
   
   public WorkFlowState(String className) {
	   this.className = className;
	   this.activator = "Activator";
	   stateParams = new HashMap<String, String>();
   }
   
   /**
    * Set the ID of the plugin that provides this state. Normally it is the name of 
    * the plugin that is used to contribute this state into the workflow management 
    * layer.
    * 
    * @param provider
    */
   public void setProvider(String provider) {
	   this.provider = provider;
   }
   
   /**
    * Set the parameters (list of strings) to be used to call the parameterized
    * constructor, which itself is optional (see class level javadoc).
    * 
    * @param constuctorparameters
    */
   public void setConstructorParameters(ArrayList<String> constuctorparameters) {
	   this.constructorArguments = constuctorparameters;
   }
   
   /**
    * Set the name of the plugin's Activator (see class level javadoc). By default
    * "Activator" is assumed, but generally the default name does not have to be used.
    * 
    * @param activator
    */
   public void setActivator(String activator) {
	   this.activator = activator;
   }
   
   /**
    * Should this state be hidden on the Wizard pages?
    * 
    * @return flag that indicates whether this state must be hidden on the Wizard pages.
    */
   public boolean isHidden() {
	   // Only a Boolean answer is cached. A missing method or a non-Boolean result is not cached,
	   // so the lookup repeats on every call and yields false.
	   if (hidden != null) {
		   return (Boolean)hidden;
	   }
	   
	   Object retval = invokeMethod("isHidden", true, null, null);
	   if (retval != null && retval instanceof Boolean) {
		   hidden = retval;
		   return (Boolean)hidden;
	   }

	   return false;
   }
   
   /**
    * Is this state required? If required, it must be visited before the Finish button on the
    * Wizard is activated.
    * 
    * @return flag that indicates whether this state is required
    */
   public boolean isRequired() {
	   // Caches the same way as isHidden, but the default is true: a state without isRequired must
	   // be visited.
	   if (required != null) {
		   return (Boolean)required;
	   }
	   
	   Object retval = invokeMethod("isRequired", true, null, null);
	   if (retval != null && retval instanceof Boolean) {
		   required = retval;
		   return (Boolean)retval;
	   }
	   
	   return true;
   }
  
   public boolean isWorking() {
	   return false;
   }
   
   /**
    * Is the state valid?
    * @return indicates whether the state is valid (default: always)
    */
   public boolean isValid() {
	   // Not cached, so each call reaches the implementation again. A missing method or a
	   // non-Boolean result counts as valid.
	   Object retval = invokeMethod("isValid", true, null, null);
	   if (retval != null && retval instanceof Boolean) {
		   return (Boolean)retval;
	   }
	   
	   return true;
   }
   
   /**
    * Invoke the {@code setParameters} method of the state, passing to it
    * all the parameters that it might need. The parameteres passed over
    * include:
    * <p>the given parameters
    * <p>the parameters specific to the state ({@code stateParams})
    * 
    * @param params
    * @return indicates whether parameters were passed over successfully
    */
   public boolean setParameters(Map<String, String> params) {

	   /* State-specific parameters override the general ones */
	   HashMap<String, String> realParams = new HashMap<String, String>();
	   // params must not be null. Order matters: stateParams goes in second, so its keys overwrite
	   // the same keys from params. For example, params {a=1, b=2} and stateParams {b=9} give
	   // {a=1, b=9}.
	   realParams.putAll(params);
	   realParams.putAll(stateParams);
	   
	   Class<?>[] argTypes = new Class<?>[1];
	   // The method is looked up with the runtime class of params (for example HashMap), not Map.
	   // getMethod matches parameter types exactly, so the implementation's setParameters must
	   // declare that same type.
	   argTypes[0] = params.getClass();
	   Object[] argVals = new Object[1];
	   argVals[0] = realParams;
	   
	   
	   Object retval = invokeMethod("setParameters", true, argTypes, argVals);
	   if (retval != null && retval instanceof Boolean) {
		   return (Boolean)retval;
	   }
	   
	   return true;
   }
   
   public boolean init(Composite parent) {
	   Class<?>[] argTypes = new Class<?>[1];
	   argTypes[0] = Composite.class;
	   Object[] argVals = new Object[1];
	   argVals[0] = parent;
	   
	   // init is not optional: a missing method prints a stack trace. A void or non-Boolean result
	   // counts as success.
	   Object retval = invokeMethod("init", false, argTypes, argVals);
	   if (retval!= null && retval instanceof Boolean) {
		   return (Boolean)retval;
	   }
	   
	   return true;
   }
   
   /*
    * Create (if not yet created) and return the instance of the state
    * implementation class.
    */
   public Object create() {
	   // A null method name makes invokeMethod stop after instantiation and return the instance.
	   return invokeMethod(null, false, null, null);
   }
   
   /*
    * -------------------------------------------------------
    * Main method to invoke the actual state implementation
    * class's methods.
    * -------------------------------------------------------
    */
   
   public Object invokeMethod(String methodName, boolean optional, Class<?>[] argTypes, Object[] argVals) {

	   // With a provider, the class is loaded through the class loader of the class named provider
	   // + "." + activator. For example, "p.q" and "Activator" give "p.q.Activator". Without a
	   // provider, Class.forName uses this class's own loader.
	   ClassLoader ldr = null;
	   Bundle bundle = null;
	   if (provider != null) {
		   String controllerClassName = provider+"."+activator;
		   bundle = Platform.getBundle(provider);
		   if (bundle != null) {
			   try {
				   Class<?> controllerClass = bundle.loadClass(controllerClassName);
				   ldr = controllerClass.getClassLoader();
			   } catch (ClassNotFoundException e) {
				   e.printStackTrace();
			   }
		   }
		
	   }
	   try {
		   
		   Class<?> cs = null;
		   // The instance is created once and reused by all later calls. className,
		   // constructorArguments and the loader are used only on that first call.
		   if (instance == null) {
			   
			   if (ldr == null) {
				   cs = Class.forName(className);
			   } else {
				   cs = Class.forName(className, true, ldr);
			   }

			   Object classObj = null;
			   
			   if (constructorArguments == null || constructorArguments.size() == 0) {
				   classObj = cs.getConstructor().newInstance();
			   }
			   else {
				   // Every constructor parameter must be declared String, and their count must
				   // equal the list size. For example, two arguments need a constructor (String,
				   // String).
				   Class<?>[] argtypes = new Class<?>[constructorArguments.size()];
				   for (int i = 0; i < argtypes.length; i++) {
					   argtypes[i] = String.class;
				   }
				   Object[] argValues = constructorArguments.toArray();
				   classObj = cs.getConstructor(argtypes).newInstance(argValues);
			   }
			   
			   instance = classObj;
		   }
		   else {
			   cs = instance.getClass();
		   }
		   
		   if (methodName == null) {
			   return instance;
		   }
		   
		   // getMethod finds only public methods, inherited ones included. Null argTypes means a
		   // no-argument method.
		   Method m = cs.getMethod(methodName, argTypes);

		   return m.invoke(instance, argVals);
			
	   } catch (ClassNotFoundException e) {
		   e.printStackTrace();
		   
	   } catch (SecurityException e) {
		   e.printStackTrace();
		   
	   } catch (NoSuchMethodException e) {
		   if (!optional) {
			   e.printStackTrace();
		   }
	   
	   } catch (IllegalArgumentException e) {
		   e.printStackTrace();
	
	   } catch (IllegalAccessException e) {
		   e.printStackTrace();
	
	   } catch (InvocationTargetException e) {
		   e.printStackTrace();	
	   } catch (InstantiationException e) {
		e.printStackTrace();
	   }
	   return null;
   }   
}
