/*
 * Loads and saves a user's FYI notification settings for a settings screen through a chain of
 * asynchronous requests. subscribe starts the loading hourglass and asks FYIManager for all
 * configurations. That callback stores them and requests the active configurations, and the active
 * callback cleans each list against the other before passing them to
 * processActiveFyiConfigurations. That method builds FYIConfigurationData on the UI thread, hands
 * it to the provider and clears the hourglass. Each section holds one FYISectionData per type code
 * and one FYIPropertyData per property code; saveFyiConfig rebuilds active configurations from
 * these edited values and sends them, and resubscribes push notifications when that status
 * changed.
 */
package com.lannelor.shared.fyi;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.gcm.GcmAvailability;
import com.lannelor.shared.gcm.GcmAvailabilityListener;
import com.lannelor.shared.gcm.GcmRegistrationService;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import feature.fyi.lib.communication.IFYICallbackResponse;
import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.FYIPropertyBounds;
import feature.fyi.lib.configuration.FYIPropertyType;
import feature.fyi.lib.configuration.IFYIActiveConfigurationResponse;
import feature.fyi.lib.configuration.IFYIConfigurationResponseProcessor;
import feature.fyi.lib.model.FYIType;

import fyi.FYIManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.S;
import utils.StringUtils;

/**
 * feature FYI users settings screen subscription logic
 */
public class FyiSettingsSubscriptionLogic
{
   /**
    * FYI activation data for one FYI type
    */
   public static class FYISectionData
   {
      /**
       * Merges a type's full configuration, which supplies the bounds, with its active
       * configuration, which supplies the user's current choices and flags, into editable UI data.
       */
      public FYISectionData(FYIConfiguration allConfiguration, FYIConfiguration activeConfiguration)
      {
         m_type = allConfiguration.type();
         m_disclaimerRead = activeConfiguration.disclaimerRead();
         m_ssoAction = activeConfiguration.ssoAction();
         // A section may be switched off when it has an SSO action or the active configuration
         // allows disabling.
         m_canDisable = !BaseUtils.isNull(m_ssoAction) || activeConfiguration.canDisable();
         // Sections that cannot be disabled always start on, whatever enabled flag the active
         // configuration carries.
         m_isOn = m_canDisable ? activeConfiguration.enabled() : true;
         for (Map.Entry<FYIPropertyType, FYIPropertyBounds> entry : allConfiguration.propertyBounds().entrySet())
         {
            FYIPropertyType type = entry.getKey();
            FYIPropertyBounds allBounds = entry.getValue();
            String typeCode = type.code();
            // Only the first entry for a property code is used; later entries with the same code
            // are skipped.
            if (!m_propertiesDataMap.containsKey(typeCode))
            {
               String s = allBounds.encode();
               // Encoded bounds must have the form min|max|step; with fewer than three parts the
               // error is logged and the property is left out of the section.
               List<String> sl = StringUtils.split(s, "|");
               if (sl.size() >= 3)
               {
                  String sMin = sl.get(0);
                  String sMax = sl.get(1);
                  String sStep = sl.get(2);
                  float min, max, step;
                  int fractionDigits = 0;
                  try
                  {
                     min = Float.parseFloat(sMin);
                     max = Float.parseFloat(sMax);
                     step = Float.parseFloat(sStep);
                  }
                  catch (NumberFormatException nfe)
                  {
                     S.err("min|max|step parse error for input: " + s);
                     // A bad number drops only this property; the loop goes on with the next one.
                     continue;
                  }
                  // Display precision comes from the step text: for "0.25" the dot is at index 1,
                  // so 4 - 1 - 1 = 2 digits; a step with no dot, such as "5", gives 0.
                  final int indexOfDot = sStep.indexOf('.');
                  if (indexOfDot != -1)
                  {
                     fractionDigits = sStep.length() - indexOfDot - 1;
                  }
                  // Active values default to 0 when the active configuration has no bounds for
                  // this code or has fewer than two parts. If only the max fails to parse, the min
                  // keeps its parsed value and the max stays 0.
                  float activeMin = 0, activeMax = 0;
                  FYIPropertyBounds activeBounds = get(activeConfiguration, typeCode);
                  if (activeBounds != null)
                  {
                     String s2 = activeBounds.encode();
                     List<String> sl2 = StringUtils.split(s2, "|");
                     if (sl2.size() >= 2)
                     {
                        String sActiveMin = sl2.get(0);
                        String sActiveMax = sl2.get(1);
                        try
                        {
                           activeMin = Float.parseFloat(sActiveMin);
                           activeMax = Float.parseFloat(sActiveMax);
                        }
                        catch (NumberFormatException nfe)
                        {
                           S.err("min|max parse error for input: " + s2);
                        }
                     }
                  }
                  m_propertiesDataMap.put(typeCode, new FYIPropertyData(type, min, max, step, fractionDigits, activeMin, activeMax));
               }
               else
               {
                  S.err("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + s);
               }
            }
         }
      }

      /**
       * Finds bounds by comparing property type codes instead of map keys, returning the first
       * match or null.
       */
      public static FYIPropertyBounds get(FYIConfiguration fyiConfiguration, String typeCode)
      {
         for (Map.Entry<FYIPropertyType, FYIPropertyBounds> entry : fyiConfiguration.propertyBounds().entrySet())
         {
            FYIPropertyType type = entry.getKey();
            if (type.code().equals(typeCode))
            {
               return entry.getValue();
            }
         }
         return null;
      }

      public FYIPropertyData get(String typeCode)
      {
         return m_propertiesDataMap.get(typeCode);
      }

      /**
       * Rebuilds a configuration from the type, disclaimer flag and current on/off state, with one
       * bounds entry per property holding only its active min and max. The SSO action and
       * canDisable are not carried over.
       */
      public FYIConfiguration buildActiveConfiguration()
      {
         S.log(" FyiSettingsSubscriptionLogic.FYISectionData.buildActiveConfiguration(type.code=" + m_type.code() + ") m_isOn=" + m_isOn);
         FYIConfiguration config = new FYIConfiguration(m_type, m_disclaimerRead);
         config.enabled(m_isOn);
         Map<FYIPropertyType, FYIPropertyBounds> map = config.propertyBounds();
         Collection<FyiSettingsSubscriptionLogic.FYIPropertyData> propsData = m_propertiesDataMap.values();
         for (FyiSettingsSubscriptionLogic.FYIPropertyData pd : propsData)
         {
            map.put(pd.type(), pd.buildActiveConfiguration());
         }
         return config;
      }

      public boolean canDisable()
      {
         return m_canDisable;
      }

      public boolean isOn()
      {
         return m_isOn;
      }

      public void setOn(boolean on)
      {
         m_isOn = on;
      }

      public String ssoAction()
      {
         return m_ssoAction;
      }

      public final FYIType m_type;
      /**
       * Keyed by property type code, and filled once in the constructor.
       */
      public final Map<String, FYIPropertyData> m_propertiesDataMap = new HashMap<String, FYIPropertyData>();
      public boolean m_canDisable;
      public boolean m_isOn;
      public String m_ssoAction;
      public boolean m_disclaimerRead;
   }

   /**
    * Property UI data and bounds for some feature FYI type
    */
   public static class FYIPropertyData
   {
      public FYIPropertyData(FYIPropertyType type, float min, float max, float step, int fractionDigits, float activeMin, float activeMax)
      {
         m_type = type;
         m_min = min;
         m_max = max;
         m_step = step;
         m_fractionDigits = fractionDigits;
         m_activeMin = activeMin;
         m_activeMax = activeMax;
      }

      /**
       * Only the user-chosen range is sent back; step, full range and precision stay on the
       * client.
       */
      public FYIPropertyBounds buildActiveConfiguration()
      {
         S.log("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" + m_type.code() + ") min=" + m_activeMin + "; max=" + m_activeMax);
         return new FYIPropertyBounds(m_activeMin, m_activeMax);
      }

      public float activeMax()
      {
         return m_activeMax;
      }

      public void activeMax(float activeMax)
      {
         m_activeMax = activeMax;
      }

      public float activeMin()
      {
         return m_activeMin;
      }

      public void activeMin(float activeMin)
      {
         m_activeMin = activeMin;
      }

      public int fractionDigits()
      {
         return m_fractionDigits;
      }

      public float max()
      {
         return m_max;
      }

      public float min()
      {
         return m_min;
      }

      public float step()
      {
         return m_step;
      }

      public FYIPropertyType type()
      {
         return m_type;
      }

      public final FYIPropertyType m_type;
      public final float m_min;
      public final float m_max;
      public final float m_step;
      public final int m_fractionDigits;

      /**
       * The active range is the only mutable part, changed through the activeMin and activeMax
       * setters while the user edits.
       */
      public float m_activeMin;
      public float m_activeMax;
   }

   /**
    * FYI settings UI data
    */
   public static class FYIConfigurationData
   {
      public FYIConfigurationData(List<FYIConfiguration> allConfigs, List<FYIConfiguration> activeConfigs)
      {
         init(allConfigs, activeConfigs);
      }

      /**
       * Resets both change flags. The section map is not cleared, so calling init again keeps
       * existing sections and their edits, and adds only type codes not seen before.
       */
      public void init(List<FYIConfiguration> allConfigs, List<FYIConfiguration> activeConfigs)
      {
         S.log("FYIConfigurationData.init()");
         m_changed = false;
         m_pushNotificationsStatusChanged = false;
         m_allConfigs = allConfigs;
         for (FYIConfiguration allConfig : allConfigs)
         {
            String typeCode = allConfig.type().code();
            if (!m_sectionDataMap.containsKey(typeCode))
            {
               // Pairs each full configuration with the active one that has the same type code.
               FYIConfiguration activeConfig = FYIManager.getConfigByTypeCode(activeConfigs, typeCode);
               FYISectionData entry = new FYISectionData(allConfig, activeConfig);
               m_sectionDataMap.put(typeCode, entry);
            }
         }
      }

      public FYISectionData get(String typeCode)
      {
         return m_sectionDataMap.get(typeCode);
      }

      /**
       * Returns one configuration per section, in HashMap iteration order.
       */
      public List<FYIConfiguration> buildActiveList()
      {
         S.log("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");
         List<FYIConfiguration> list = new ArrayList<FYIConfiguration>();
         Collection<FYISectionData> values = m_sectionDataMap.values();
         for (FYISectionData value : values)
         {
            list.add(value.buildActiveConfiguration());
         }
         return list;
      }

      /**
       * Set by callers when the user edits a section; saveFyiConfig sends data only when this or
       * the push flag is set.
       */
      public void changed()
      {
         m_changed = true;
      }

      public List<FYIConfiguration> fyiAllConfigs()
      {
         return m_allConfigs;
      }

      public boolean isChanged()
      {
         return m_changed;
      }

      public boolean isPushNotificationsStatusChanged()
      {
         return m_pushNotificationsStatusChanged;
      }

      /**
       * Tracked apart from m_changed because a push status change is saved with a resubscribe
       * call, not with a configuration update.
       */
      public void pushNotificationsStatusChanged()
      {
         m_pushNotificationsStatusChanged = true;
      }

      public final Map<String, FYISectionData> m_sectionDataMap = new HashMap<String, FYISectionData>();
      public List<FYIConfiguration> m_allConfigs;
      public boolean m_changed;
      public boolean m_pushNotificationsStatusChanged;
   }

   /**
    * Hourglass for the loading chain; it is started in subscribe and cleared after the active
    * configurations are processed, or on unsubscribe.
    */
   public final StatefullSubscription.CloseActivityHourglass m_subscriptionState;
   /**
    * Hourglass for saving; each startAction in saveFyiConfig is matched by a clear in its
    * callback.
    */
   public final StatefullSubscription.CloseActivityHourglass m_saveState;

   public IFyiSettingsProvider m_provider;

   public final StatefullSubscription m_baseStateFullSubscription;

   public FYIConfigurationData m_data;

   /**
    * Once set, later active-configuration responses only clear the loading hourglass and do not
    * rebuild the data.
    */
   public List<FYIConfiguration> m_activeConfigList;
   public List<FYIConfiguration> m_allConfigList;

   public final IFYIActiveConfigurationResponse m_activeConfigProcessor = new IFYIActiveConfigurationResponse()
   {

      @Override
      public void process(int status, final List<FYIConfiguration> activeConfigs)
      {
         S.log("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");
         // Depends on m_allConfigList, which the all-configuration callback stores before it
         // requests the active configurations.
         FYIManager.cleanConfigurationList(m_allConfigList, activeConfigs);
         FYIManager.cleanConfigurationList(activeConfigs, m_allConfigList);
         processActiveFyiConfigurations(activeConfigs);
      }

      @Override
      public void onOK(int actionId)
      {
      }

      @Override
      public void error(String error)
      {
         S.err(error);
      }
   };

   public final IFYIConfigurationResponseProcessor m_allConfigProcessor = new IFYIConfigurationResponseProcessor()
   {

      @Override
      public void process(int status, final List<FYIConfiguration> configs)
      {
         S.log("FyiSettingsSubscriptionLogic.gotAllConfiguration()");
         // Must be stored before the active request below, because the active callback reads it.
         m_allConfigList = configs;
         FYIManager fyiManager = SharedFactory.getClient().fyiManager();
         if (fyiManager != null)
         {
            fyiManager.getOrRequestActiveFYIConfigurations(m_activeConfigProcessor);
         }
      }

      @Override
      public void onOK(int actionId)
      {
      }

      @Override
      public void error(String error)
      {
         S.err(error);
      }
   };

   public final GcmAvailabilityListener m_gcmAvailabilityListener = new GcmAvailabilityListener()
   {
      @Override
      public void onGcmAvailabilityUpdate(final GcmAvailability availability)
      {
         final IFyiSettingsProvider provider = provider();
         // Availability changes reach the screen only while subscribed and a provider exists, and
         // are delivered on the UI thread.
         if (provider != null && m_baseStateFullSubscription.subscribed())
         {
            tryToRunInUI(new Runnable()
            {
               @Override
               public void run()
               {
                  provider.gcmAvailabilityUpdated(availability);
               }
            });
         }
      }
   };

   public FyiSettingsSubscriptionLogic(StatefullSubscription baseStatefulSubscription)
   {
      m_baseStateFullSubscription = baseStatefulSubscription;
      // Both hourglasses are inner instances bound to the given subscription, which clears them
      // through clearStateSync.
      m_subscriptionState = m_baseStateFullSubscription.new CloseActivityHourglass();
      m_saveState = m_baseStateFullSubscription.new CloseActivityHourglass();
   }

   public void subscribe()
   {
      S.log("FyiSettingsSubscriptionLogic.subscribe()");
      // The hourglass is started before the request so that a fast callback cannot clear it first.
      m_subscriptionState.startAction();
      GcmRegistrationService.addGcmAvailabilityListenerIfNeeded(m_gcmAvailabilityListener);
      // get all configuration list first
      FYIManager fyiManager = SharedFactory.getClient().fyiManager();
      if (fyiManager != null)
      {
         fyiManager.getOrRequestAllConfiguration(m_allConfigProcessor);
      }
   }

   public void unsubscribe()
   {
      S.log("FyiSettingsSubscriptionLogic.unsubscribe()");
      GcmRegistrationService.removeGcmAvailabilityListener(m_gcmAvailabilityListener);
      // Clearing both hourglasses here means no busy indicator outlives the subscription, even if
      // callbacks never arrive.
      clearStateSync(m_subscriptionState);
      clearStateSync(m_saveState);
   }

   public void processActiveFyiConfigurations(final List<FYIConfiguration> activeConfigs)
   {
      if (m_activeConfigList == null)
      {
         tryToRunInUI(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  m_activeConfigList = activeConfigs;

                  final IFyiSettingsProvider provider = provider();
                  if (provider != null && m_baseStateFullSubscription.subscribed())
                  {
                     // An existing data object is re-initialised instead of replaced, so edits for
                     // known types survive a reload.
                     if (m_data == null)
                     {
                        m_data = new FYIConfigurationData(m_allConfigList, m_activeConfigList);
                     }
                     else
                     {
                        m_data.init(m_allConfigList, m_activeConfigList);
                     }

                     provider.onFyiSettings(m_data);
                  }
               }
               catch (Exception e)
               {
                  S.err(e);
               }
               finally
               {
                  // The finally block clears the loading hourglass even when building the data or
                  // the provider callback throws.
                  clearStateSync(m_subscriptionState);
               }
            }
         });
      }
      else
      {
         clearStateSync(m_subscriptionState);
      }
   }

   /**
    * Does nothing when the client has no FYI manager, and then the response processor is never
    * called.
    */
   public static void sendConfigToServer(final List<FYIConfiguration> activeList, final IFYICallbackResponse responseProcessor)
   {
      FYIManager fyiManager = SharedFactory.getClient().fyiManager();
      if (fyiManager != null)
      {
         fyiManager.updateConfig(activeList, responseProcessor);
      }
   }

   public void tryToRunInUI(Runnable op)
   {
      m_baseStateFullSubscription.tryToRunInUI(op);
   }

   public void clearStateSync(StatefullSubscription.AbstractState subscriptionState)
   {
      m_baseStateFullSubscription.clearStateSync(subscriptionState);
   }

   /**
    * An explicitly set provider wins. Otherwise the current fragment is looked up on each call and
    * used only if it implements IFyiSettingsProvider.
    */
   public IFyiSettingsProvider provider()
   {
      if (m_provider == null)
      {
         IBaseFragment frag = m_baseStateFullSubscription.fragment();
         if (frag != null && (frag instanceof IFyiSettingsProvider))
         {
            return (IFyiSettingsProvider) frag;
         }
         return null;
      }
      return m_provider;
   }

   /**
    * The two saves are independent and may both run; each starts m_saveState again and each of its
    * callbacks clears it.
    */
   public void saveFyiConfig()
   {
      S.log("FYIConfigurationData.saveFyiConfig()");
      if (m_data != null && (m_data.isChanged() || m_data.isPushNotificationsStatusChanged()))
      {
         if (m_data.isChanged())
         {
            S.log(" data was changed by user. start save...");
            // The current data object is captured so the worker builds its list from this instance
            // even if m_data is replaced later.
            final FYIConfigurationData data = m_data;
            m_saveState.startAction();
            AWorker.instance().addTask(new Runnable()
            {
               @Override
               public void run()
               {
                  S.log("FYIConfigurationData.saveFyiConfig().run()");
                  // buildActiveList runs on the worker thread, and both outcomes clear the save
                  // hourglass.
                  sendConfigToServer(data.buildActiveList(), new IFYICallbackResponse()
                  {
                     @Override
                     public void onOK(int status)
                     {
                        onCallbackResponse();
                     }

                     @Override
                     public void error(String error)
                     {
                        S.err(error);
                        onCallbackResponse();
                     }

                     private void onCallbackResponse()
                     {
                        clearStateSync(m_saveState);
                     }
                  });
               }
            });
         }
         if (m_data.isPushNotificationsStatusChanged())
         {
            S.log(" push notifications status was changed by user. start save...");
            IUserPersistentStorage storage = UserPersistentStorage.instance();
            if (storage != null)
            {
               m_saveState.startAction();
               // The values are read from persistent storage, not from the settings data, so
               // storage must already hold the user's new choice.
               boolean pushNotificationsEnabled = storage.pushNotificationsEnabled();
               String gcmRegistrationId = storage.getGcmRegistrationId();

               FYIManager fyiManager = SharedFactory.getClient().fyiManager();
               if (fyiManager != null)
               {
                  fyiManager.resubscribe(gcmRegistrationId, pushNotificationsEnabled, new IFYICallbackResponse()
                  {
                     @Override
                     public void onOK(int action)
                     {
                        clearStateSync(m_saveState);
                     }

                     @Override
                     public void error(String error)
                     {
                        // On error the save hourglass is cleared as well.
                        S.err(error);
                        clearStateSync(m_saveState);
                     }
                  });
               }
            }
            else
            {
               // In this case startAction is not called, so no hourglass is left running.
               S.err("Push notifications settings were not changed. UserPersistentStorage.instance()=null");
            }
         }
      }
   }

   public FYIConfigurationData getData()
   {
      return m_data;
   }
}
