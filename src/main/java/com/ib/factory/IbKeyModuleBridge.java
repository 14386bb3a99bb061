package com.ib.factory;

/** Common place for bridge interfaces between app module and IB Key module. */
public abstract class IbKeyModuleBridge
{
   /**
    * Both fields stay null until the app module calls the setters, and every accessor here returns
    * them unchecked.
    */
   public static IKeyModuleFactory s_keyModuleFactoryImpl;
   public static IKeyConfig s_keyConfigImpl;

   // Supplies the factory implementation used by the IB Key module
   public static void setFactoryImpl(IKeyModuleFactory keyModuleFactoryImpl) { s_keyModuleFactoryImpl = keyModuleFactoryImpl; }

   /**
    * Callers dereference the result directly, so setFactoryImpl must run before any encryption or
    * logging in the module.
    */
   public static IKeyModuleFactory factoryImpl() { return s_keyModuleFactoryImpl; }

   // Supplies IB Key module with values from caller that it needs to access in static context
   public static void setKeyConfigImpl(IKeyConfig keyConfigImpl) { s_keyConfigImpl = keyConfigImpl; }

   public static IKeyConfig keyConfigImpl() { return s_keyConfigImpl; }
}
