/*
 * Assembles the bid token source from a factory. create wraps twelve providers in a
 * BidTokenCollector, and each provider is fed one service, context or settings object taken from
 * the ServiceLocator. The one exception is CustomTokenProvider, which gets a function that fetches
 * the data source on demand.
 */
package com.moloco.sdk.internal.services.bidtoken.providers;

import com.moloco.sdk.internal.ilrd.IlrdDataSource;
import com.moloco.sdk.internal.services.bidtoken.PrivacyTokenProvider;
import com.moloco.sdk.publisher.privacy.InternalMolocoPrivacySettingsImpl;
import com.moloco.sdk.service_locator.ServiceLocator;

public interface BidTokenProviders extends TokenProvider<BidTokenInput> {
    Factory FACTORY = Factory.INSTANCE;

    final class Factory {
        public static final Factory INSTANCE = new Factory();

        /**
         * Each call builds a new collector and a new set of providers, handed to BidTokenCollector
         * in the listed order. CustomTokenProvider receives Factory::getIlrdDataSource as a
         * reference rather than a value, so the ILRD module is looked up only when that provider
         * invokes it, not while the list is built.
         */
        public final BidTokenProviders create() {
            return new BidTokenCollector(kotlin.collections.w_2.o(new TokenProvider[]{new DeviceTokenProvider(), new ConsentTokenProvider(new PrivacyTokenProvider(new InternalMolocoPrivacySettingsImpl(ServiceLocator.INSTANCE.getContext()))), new MemoryTokenProvider(ServiceLocator.ActivityServices.INSTANCE.getActivityManager()), new ContextTokenProvider(ServiceLocator.INSTANCE.getContext()), new NetworkTokenProvider(ServiceLocator.ServerServices.INSTANCE.getDeviceInfo()), new ServiceTokenProvider(ServiceLocator.StorageServices.INSTANCE.getServiceInfo()), new DisplayTokenProvider(ServiceLocator.ActivityServices.INSTANCE.getDisplayService()), new SdkTokenProvider(ServiceLocator.StorageServices.INSTANCE.getSdkInfo(), ServiceLocator.StorageServices.INSTANCE.getPrivacySettings()), new SessionTokenProvider(ServiceLocator.StorageServices.INSTANCE.getSessionService()), new IlrdTokenProvider(ServiceLocator.StorageServices.INSTANCE.getIlrdStorage()), new CustomTokenProvider(Factory::getIlrdDataSource), new AppInfoTokenProvider(ServiceLocator.INSTANCE.getContext(), null, null, 6, null)}));
        }

        public static final IlrdDataSource getIlrdDataSource() {
            return ServiceLocator.AdRevenueServices.INSTANCE.getIlrdModule().getDataSource();
        }
    }
}
