/*
 * Wires the payment UI's object graph behind a root container. Builder collects five dependency
 * sets, and build() rejects any that are missing before constructing RootContainerComponent. The
 * component's constructor runs initialize, which adapts host and tool getters into providers,
 * memoizes the objects that must be shared, and registers 13 view models by class. A
 * DelegateFactory breaks the cycle between the internal router and the screens that navigate with
 * it. Accessors then hand out the root container, router, common handler, config and a fragment
 * factory built over per-fragment providers.
 */
package com.obvator.paylib.paylibnative.ui.rootcontainer.internaldi;

import android.content.Context;

import androidx.fragment.app.FragmentFactory;

import com.obvator.paylib.paylibdomain.api.cards.CardsHolder;
import com.obvator.paylib.paylibdomain.api.deeplink.DeeplinkHandler;
import com.obvator.paylib.paylibdomain.api.deeplink.PaylibDeeplinkFactory;
import com.obvator.paylib.paylibdomain.api.deeplink.interactors.DeeplinkSupportInteractor;
import com.obvator.paylib.paylibdomain.api.di.PaylibDomainTools;
import com.obvator.paylib.paylibdomain.api.invoice.InvoiceHolder;
import com.obvator.paylib.paylibdomain.api.invoice.InvoicePaymentInteractor;
import com.obvator.paylib.paylibdomain.api.mobileb.interactors.MobileBPaymentsInteractor;
import com.obvator.paylib.paylibdomain.api.mobileb.interactors.MoblieBOtpCodeInteractor;
import com.obvator.paylib.paylibdomain.api.payment.PaymentMethodSelector;
import com.obvator.paylib.paylibdomain.api.sbol.interactors.SbolAvailabilityInteractor;
import com.obvator.paylib.paylibdomain.api.sbp.interactors.BanksInteractor;
import com.obvator.paylib.paylibdomain.api.subscriptions.SubscriptionsInteractor;
import com.obvator.paylib.paylibdomain.api.tbank.interactors.TBankAvailabilityInteractor;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.api.deviceauth.DeviceAuthDelegate;
import com.obvator.paylib.paylibnative.api.presentation.PaylibHostRouter;
import com.obvator.paylib.paylibnative.ui.analytics.Analytics;
import com.obvator.paylib.paylibnative.ui.analytics.AnalyticsTrackerFactory;
import com.obvator.paylib.paylibnative.ui.common.CommonHandler;
import com.obvator.paylib.paylibnative.ui.common.CommonHandlerFactory;
import com.obvator.paylib.paylibnative.ui.common.CommonViewModelFactory;
import com.obvator.paylib.paylibnative.ui.common.error.ErrorHandlerFactory;
import com.obvator.paylib.paylibnative.ui.config.Config;
import com.obvator.paylib.paylibnative.ui.core.common.CommonPurchaseFactory;
import com.obvator.paylib.paylibnative.ui.core.interactors.sbp.SbpInteractor;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseActionsFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseActionsProcessorFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseDomainFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseDomainProcessorFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.models.PurchaseModelsFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.models.PurchaseModelsProcessorFactory;
import com.obvator.paylib.paylibnative.ui.core.sbolpay.SbolPayStateFactory;
import com.obvator.paylib.paylibnative.ui.deviceauth.DeviceAuthViewModelFactory;
import com.obvator.paylib.paylibnative.ui.di.PaylibNativeDependencies;
import com.obvator.paylib.paylibnative.ui.domain.savecardscreen.SaveCardScreenInteractor;
import com.obvator.paylib.paylibnative.ui.launcher.domain.FinishCodeReceiver;
import com.obvator.paylib.paylibnative.ui.launcher.domain.Launcher;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherDomainState;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractorFactory;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherState;
import com.obvator.paylib.paylibnative.ui.rootcontainer.RootContainer;
import com.obvator.paylib.paylibnative.ui.routing.InternalPaylibRouter;
import com.obvator.paylib.paylibnative.ui.routing.InternalRouterFactory;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksFragment;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksViewModel;
import com.obvator.paylib.paylibnative.ui.screens.banks.BanksViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsFragment;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsViewModel;
import com.obvator.paylib.paylibnative.ui.screens.cards.CardsViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingFragment;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingViewModel;
import com.obvator.paylib.paylibnative.ui.screens.cardsaving.CardSavingViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultFragment;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultViewModel;
import com.obvator.paylib.paylibnative.ui.screens.deeplinkresult.DeeplinkResultViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceFragment;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceViewModel;
import com.obvator.paylib.paylibnative.ui.screens.invoice.InvoiceViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.viewobjects.InvoiceInfoViewObjectsFactory;
import com.obvator.paylib.paylibnative.ui.screens.invoice.viewobjects.InvoiceViewObjectsFactory;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingFragment;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingViewModel;
import com.obvator.paylib.paylibnative.ui.screens.loading.LoadingViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateFragment;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateViewModel;
import com.obvator.paylib.paylibnative.ui.screens.manualupdate.ManualUpdateViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBFragment;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBViewModel;
import com.obvator.paylib.paylibnative.ui.screens.mobileb.MobileBViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmFragment;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmModuleFactory;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmViewModel;
import com.obvator.paylib.paylibnative.ui.screens.mobileconfirm.MobileConfirmViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentFragment;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentViewModel;
import com.obvator.paylib.paylibnative.ui.screens.payment.PaymentViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorFragment;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorViewModel;
import com.obvator.paylib.paylibnative.ui.screens.paymenterror.PaymentErrorViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessFragment;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessViewModel;
import com.obvator.paylib.paylibnative.ui.screens.paymentsuccess.PaymentSuccessViewModelFactory;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentFragment;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentFragmentFactory;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentViewModel;
import com.obvator.paylib.paylibnative.ui.screens.webpayment.WebPaymentViewModelFactory;
import com.obvator.paylib.paylibnative.ui.widgets.bistro.BistroWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.CardWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.domain.CardDomainFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.viewobjects.CardViewObjectsFactory;
import com.obvator.paylib.paylibnative.ui.widgets.card.viewobjects.mappers.CardMappersFactory;
import com.obvator.paylib.paylibnative.ui.widgets.mobile.MobileWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWaysViewModelFactory;
import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWaysWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.sbolpay.SbolPayWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.tbank.TBankWidgetFactory;
import com.obvator.paylib.paylibnative.ui.widgets.webpay.WebPayWidgetFactory;
import com.obvator.paylib.paylibnetwork.api.domain.WebViewCertificateVerifier;
import com.obvator.paylib.paylibpayment.api.di.PaylibPaymentTools;
import com.obvator.paylib.paylibpayment.api.network.applications.ApplicationsNetworkClient;
import com.obvator.paylib.paylibpayment.api.network.purchases.PurchasesNetworkClient;
import com.obvator.paylib.paylibplatform.api.coroutines.CoroutineDispatchers;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapBuilder;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import java.util.Map;

import javax.inject.Provider;

/**
 * Only a holder for the static builder() entry point and the nested types; being abstract with no
 * instance members, it is never created itself.
 */
public abstract class DaggerRootContainer {
    /**
     * Returns a new Builder on every call, so separate callers never share a half-filled builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the inputs of a RootContainerComponent. Setters may run in any order and may be
     * repeated, the last value winning. The fields are public, so a direct assignment skips the
     * setters' null check, but build() still rejects a field left null.
     */
    public static final class Builder {
        /**
         * Host-side dependencies; the adapter providers below read host router, launcher state,
         * analytics, config, deeplink handler, launcher and other hooks from it.
         */
        public PaylibNativeDependencies component;

        /**
         * Source of the purchases and applications network clients, which both purchase chains in
         * initialize use.
         */
        public PaylibPaymentTools paymentTools;

        /**
         * Source of most domain interactors and holders, such as invoice, cards, banks, deeplink,
         * subscriptions and the availability checks.
         */
        public PaylibDomainTools domainTools;

        /**
         * Source of the logger factory; the built component also keeps it for getLoggerFactory().
         */
        public PaylibLoggingTools loggingTools;

        /**
         * Source of the Android Context and the coroutine dispatchers.
         */
        public PaylibPlatformTools platformTools;

        public Builder() {
        }

        /**
         * Throws NullPointerException at once on null, so the mistake surfaces at this call rather
         * than later in build(); returns this for chaining.
         */
        public Builder component(PaylibNativeDependencies component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        /**
         * Same immediate null check and chaining as component().
         */
        public Builder paymentTools(PaylibPaymentTools paymentTools) {
            this.paymentTools = Preconditions.checkNotNull(paymentTools);
            return this;
        }

        /**
         * Same immediate null check and chaining as component().
         */
        public Builder domainTools(PaylibDomainTools domainTools) {
            this.domainTools = Preconditions.checkNotNull(domainTools);
            return this;
        }

        /**
         * Same immediate null check and chaining as component().
         */
        public Builder loggingTools(PaylibLoggingTools loggingTools) {
            this.loggingTools = Preconditions.checkNotNull(loggingTools);
            return this;
        }

        /**
         * Same immediate null check and chaining as component().
         */
        public Builder platformTools(PaylibPlatformTools platformTools) {
            this.platformTools = Preconditions.checkNotNull(platformTools);
            return this;
        }

        /**
         * Checks the five inputs in a fixed order and throws IllegalStateException naming the
         * first class still unset; for example, with everything set except loggingTools, the
         * message names PaylibLoggingTools. Each call makes a new component, so two builds give
         * two separate graphs, each with its own memoized instances.
         */
        public RootContainerApi build() {
            Preconditions.checkBuilderRequirement(component, PaylibNativeDependencies.class);
            Preconditions.checkBuilderRequirement(paymentTools, PaylibPaymentTools.class);
            Preconditions.checkBuilderRequirement(domainTools, PaylibDomainTools.class);
            Preconditions.checkBuilderRequirement(loggingTools, PaylibLoggingTools.class);
            Preconditions.checkBuilderRequirement(platformTools, PaylibPlatformTools.class);
            return new RootContainerComponent(component, paymentTools, domainTools, loggingTools, platformTools);
        }
    }

    /**
     * Holds one raw Provider per binding, all assigned once in initialize. The fields are public
     * and not final, but a later reassignment would not reach the providers that already captured
     * the earlier value, so changes belong in initialize.
     */
    public static final class RootContainerComponent implements RootContainerApi {
        public final RootContainerComponent self = this;

        /**
         * Wrapped in DoubleCheck, so rootContainer() and the internal router get the same
         * RootContainer for the life of this component.
         */
        public Provider rootContainer;

        public Provider hostRouter;

        public Provider launcherState;

        public Provider analytics;

        public Provider config;

        public Provider banksInteractor;

        public Provider context;

        public Provider sbpInteractor;

        public Provider finishCodeReceiver;

        /**
         * A DelegateFactory with no target until the end of initialize; a get() before the target
         * is set throws IllegalStateException, so nothing may request it while wiring is still
         * running.
         */
        public Provider routerDelegate;

        public Provider loggerFactory;

        public Provider banksViewModel;

        public Provider invoiceHolder;

        public Provider invoicePaymentInteractor;

        public Provider cardsHolder;

        public Provider coroutineDispatchers;

        /**
         * Memoized with DoubleCheck, so every screen and widget that takes it works on the same
         * instance; this is state shared across the payment ways screens.
         */
        public Provider paymentWaysViewModel;

        public Provider deeplinkHandler;

        public Provider deeplinkFactory;

        public Provider sbolAvailability;

        public Provider deeplinkSupport;

        /**
         * Memoized with SingleCheck, so sbolPayWidget and loadingScreen see the same instance once
         * it exists.
         */
        public Provider sbolPayState;

        public Provider paymentMethodSelector;

        public Provider sbolPayWidget;

        public Provider cardViewObjects;

        public Provider saveCardScreen;

        public Provider cardsScreen;

        public Provider deviceAuthDelegate;

        public Provider deviceAuthViewModel;

        public Provider analyticsTracker;

        public Provider purchaseDomain;

        public Provider purchasesNetworkClient;

        public Provider applicationsNetworkClient;

        public Provider purchaseActions;

        public Provider commonPurchase;

        public Provider purchaseModels;

        public Provider launcherDomain;

        public Provider commonViewModel;

        public Provider errorHandler;

        public Provider paymentScreen;

        public Provider mobileBPayments;

        public Provider mobileBScreen;

        public Provider launcherInteractor;

        public Provider purchaseModelsProcessor;

        public Provider purchaseDomainProcessor;

        public Provider purchaseActionsProcessor;

        public Provider subscriptions;

        public Provider loadingScreen;

        public Provider webPaymentViewModel;

        public Provider webPaymentScreen;

        public Provider deepLinkResultScreen;

        public Provider paymentSuccessScreen;

        public Provider paymentErrorScreen;

        public Provider cardSavingScreen;

        public Provider invoiceViewObjects;

        public Provider invoiceInfoViewObjects;

        public Provider bistroWidget;

        public Provider tbankAvailability;

        public Provider tbankWidget;

        public Provider mobileWidget;

        public Provider webpayWidget;

        public Provider cardDomain;

        public Provider cardMappers;

        public Provider cardWidget;

        public Provider paymentWaysWidget;

        public Provider invoiceScreen;

        public Provider manualUpdateScreen;

        public Provider mobileBOtpCode;

        public Provider mobileConfirmScreen;

        /**
         * Provider of a map from view model class to that view model's own provider, so a view
         * model is built only when it is asked for.
         */
        public Provider viewModelMapBuilder;

        /**
         * The unwrapped view model factory; only the SingleCheck wrapper in viewModelFactory is
         * handed to the fragment factories.
         */
        public Provider viewModelFactoryImpl;

        public Provider viewModelFactory;

        /**
         * Memoized with SingleCheck; commonHandler() and every fragment factory receive this same
         * provider, so they share one CommonHandler once it exists.
         */
        public Provider commonHandlerProvider;

        public Provider webViewCertificateVerifier;

        public Provider internalRouter;

        /**
         * This field and the other fields named with ViewModelProvider hold the providers built by
         * the matching FragmentFactory.create calls; viewModels() keys them by fragment class.
         */
        public Provider banksViewModelProvider;

        public Provider cardsViewModelProvider;

        public Provider paymentViewModelProvider;

        public Provider mobileBViewModelProvider;

        public Provider loadingViewModelProvider;

        public Provider deepLinkResultViewModelProvider;

        public Provider paymentSuccessViewModelProvider;

        public Provider paymentErrorViewModelProvider;

        public Provider cardSavingViewModelProvider;

        public Provider invoiceViewModelProvider;

        public Provider manualUpdateViewModelProvider;

        public Provider mobileConfirmViewModelProvider;

        /**
         * Kept after initialize because launcherDomainState(), config() and getHostRouter() read
         * it on every call.
         */
        public final PaylibNativeDependencies component;

        /**
         * Kept because getLoggerFactory() asks it again on each call; the other three tool sets
         * live on only inside the providers that captured them.
         */
        public final PaylibLoggingTools loggingTools;

        /**
         * Stores the two sets the accessors need, then wires everything; once this returns,
         * routerDelegate has its target and every accessor can be used.
         */
        public RootContainerComponent(PaylibNativeDependencies component,
                PaylibPaymentTools paymentTools, PaylibDomainTools domainTools,
                PaylibLoggingTools loggingTools, PaylibPlatformTools platformTools) {

            this.component = component;
            this.loggingTools = loggingTools;
            initialize(component, paymentTools, domainTools, loggingTools, platformTools);
        }

        /**
         * Order matters here: each create call or constructor receives the current field values,
         * so a provider must be assigned before any later line passes it on. Moving a line above
         * one of its inputs would hand over a null field. Raw Provider fields are why unchecked
         * warnings are suppressed.
         */
        @SuppressWarnings("unchecked")
        public final void initialize(final PaylibNativeDependencies component,
                final PaylibPaymentTools paymentTools, final PaylibDomainTools domainTools,
                final PaylibLoggingTools loggingTools, final PaylibPlatformTools platformTools) {

            // DoubleCheck memoizes with double-checked locking, so concurrent first calls still
            // yield a single RootContainer.
            this.rootContainer = DoubleCheck.provider(RootContainerFactory.create());
            // Plain adapters like this one call the dependency's getter on every get() and cache
            // nothing, so consumers see whatever the host returns at that moment.
            this.hostRouter = new HostRouterFactory(component);
            this.launcherState = new LauncherStateFactory(component);
            this.analytics = new AnalyticsFactory(component);
            this.config = new ConfigFactory(component);
            this.context = new ContextFactory(platformTools);
            this.banksInteractor = new BanksInteractorFactory(domainTools);
            this.sbpInteractor = new SbpInteractorFactory(component);
            this.finishCodeReceiver = new FinishCodeReceiverFactory(component);
            // Created empty here so that the screens, widgets and handlers below can capture it
            // before the router itself exists.
            this.routerDelegate = new DelegateFactory();
            this.loggerFactory = new LoggerFactoryFactory(loggingTools);
            // Takes routerDelegate rather than the router; the delegate is resolved only when a
            // BanksViewModel is actually provided, after wiring has finished.
            this.banksViewModel = BanksViewModelFactory.create(analytics, config, context, banksInteractor, sbpInteractor, finishCodeReceiver, routerDelegate, loggerFactory);
            this.invoiceHolder = new InvoiceHolderFactory(domainTools);
            this.invoicePaymentInteractor = new InvoicePaymentInteractorFactory(domainTools);
            this.cardsHolder = new CardsHolderFactory(domainTools);
            this.coroutineDispatchers = new CoroutineDispatchersFactory(platformTools);
            // Built early because analyticsTracker, cardsScreen, invoiceScreen,
            // manualUpdateScreen, the invoice info view objects and all the payment widgets take
            // it.
            this.paymentWaysViewModel = DoubleCheck.provider(PaymentWaysViewModelFactory.create(analytics));
            this.deeplinkHandler = new DeeplinkHandlerFactory(component);
            this.deeplinkFactory = new DeeplinkFactoryFactory(domainTools);
            this.sbolAvailability = new SbolAvailabilityFactory(domainTools);
            this.deeplinkSupport = new DeeplinkSupportFactory(domainTools);
            // SingleCheck returns the same object after the first get() but uses no lock, so two
            // threads racing on that first call could each build one. It gathers launcher state,
            // deeplink pieces, SBOL availability, config and logging.
            this.sbolPayState = SingleCheck.provider(SbolPayStateFactory.create(launcherState, deeplinkHandler, deeplinkFactory, sbolAvailability, deeplinkSupport, config, loggerFactory));
            this.paymentMethodSelector = new PaymentMethodSelectorFactory(domainTools);
            this.sbolPayWidget = SbolPayWidgetFactory.create(invoicePaymentInteractor, analytics, coroutineDispatchers, invoiceHolder, paymentWaysViewModel, sbolPayState, routerDelegate, paymentMethodSelector);
            // Memoized with DoubleCheck and shared by cardsScreen and cardWidget.
            this.cardViewObjects = DoubleCheck.provider(CardViewObjectsFactory.create());
            this.saveCardScreen = new SaveCardScreenFactory(component);
            // Registered under CardsViewModel.class in the view model map further down.
            this.cardsScreen = CardsViewModelFactory.create(finishCodeReceiver, invoiceHolder, routerDelegate, sbolPayWidget, config, cardViewObjects, analytics, paymentWaysViewModel, cardsHolder, saveCardScreen);
            this.deviceAuthDelegate = new DeviceAuthDelegateFactory(component);
            // Only paymentScreen consumes this; it has no entry in the view model map.
            this.deviceAuthViewModel = DeviceAuthViewModelFactory.create(deviceAuthDelegate, loggerFactory);
            this.analyticsTracker = AnalyticsTrackerFactory.create(launcherState, paymentWaysViewModel);
            // First of two parallel purchase chains: purchaseDomain feeds purchaseActions and then
            // purchaseModels, which commonViewModel uses. The processor chain further down feeds
            // loadingScreen instead.
            this.purchaseDomain = PurchaseDomainFactory.create(launcherState);
            this.purchasesNetworkClient = new PurchasesNetworkClientFactory(paymentTools);
            this.applicationsNetworkClient = new ApplicationsNetworkClientFactory(paymentTools);
            this.purchaseActions = PurchaseActionsFactory.create(purchaseDomain, purchasesNetworkClient, applicationsNetworkClient, loggerFactory);
            this.commonPurchase = CommonPurchaseFactory.create(coroutineDispatchers, loggerFactory);
            // Memoized with DoubleCheck, so every commonViewModel built from this graph reaches
            // the same purchase models object.
            this.purchaseModels = DoubleCheck.provider(PurchaseModelsFactory.create(purchaseActions, commonPurchase));
            this.launcherDomain = new LauncherFactory(component);
            // Not memoized here; paymentScreen, webPaymentScreen and deepLinkResultScreen each
            // receive this provider.
            this.commonViewModel = CommonViewModelFactory.create(analytics, config, purchaseModels, invoicePaymentInteractor, launcherState, launcherDomain, routerDelegate, loggerFactory);
            // SingleCheck-memoized and built on routerDelegate; paymentScreen, webPaymentScreen
            // and deepLinkResultScreen share it.
            this.errorHandler = SingleCheck.provider(ErrorHandlerFactory.create(routerDelegate));
            this.paymentScreen = PaymentViewModelFactory.create(analytics, deviceAuthViewModel, invoiceHolder, invoicePaymentInteractor, finishCodeReceiver, routerDelegate, config, analyticsTracker, commonViewModel, errorHandler, launcherState);
            this.mobileBPayments = new MobileBPaymentsFactory(domainTools);
            this.mobileBScreen = MobileBViewModelFactory.create(finishCodeReceiver, mobileBPayments, routerDelegate, analytics, config);
            // SingleCheck-memoized, so loadingScreen and deepLinkResultScreen share one launcher
            // interactor.
            this.launcherInteractor = SingleCheck.provider(LauncherInteractorFactory.create(invoiceHolder, launcherState, loggerFactory));
            // Unlike purchaseDomain above, this domain provider is memoized. Both chains share the
            // same network client providers and commonPurchase.
            this.purchaseDomainProcessor = SingleCheck.provider(PurchaseDomainProcessorFactory.create(launcherState));
            this.purchaseActionsProcessor = PurchaseActionsProcessorFactory.create(purchaseDomainProcessor, purchasesNetworkClient, applicationsNetworkClient, loggerFactory);
            // Ends the processor chain; loadingScreen is its only consumer here.
            this.purchaseModelsProcessor = DoubleCheck.provider(PurchaseModelsProcessorFactory.create(purchaseActionsProcessor, commonPurchase));
            this.subscriptions = new SubscriptionsFactory(domainTools);
            // Receives sbolPayState, the same memoized provider that sbolPayWidget received.
            this.loadingScreen = LoadingViewModelFactory.create(invoiceHolder, launcherInteractor, purchaseModelsProcessor, finishCodeReceiver, launcherState, routerDelegate, config, sbolPayState, subscriptions, loggerFactory);
            // The provider of the view model registered under WebPaymentViewModel.class.
            this.webPaymentScreen = WebPaymentViewModelFactory.create(invoicePaymentInteractor, finishCodeReceiver, analytics, routerDelegate, commonViewModel, errorHandler, loggerFactory, coroutineDispatchers, paymentMethodSelector, config, launcherState);
            this.deepLinkResultScreen = DeeplinkResultViewModelFactory.create(analytics, invoiceHolder, routerDelegate, launcherState, commonViewModel, errorHandler, config, launcherInteractor, loggerFactory);
            this.paymentSuccessScreen = PaymentSuccessViewModelFactory.create(analytics, coroutineDispatchers, invoiceHolder, finishCodeReceiver, routerDelegate, config, analyticsTracker, launcherState);
            this.paymentErrorScreen = PaymentErrorViewModelFactory.create(analytics, finishCodeReceiver, routerDelegate, analyticsTracker, config, launcherState);
            this.cardSavingScreen = CardSavingViewModelFactory.create(routerDelegate, analytics, config);
            // Memoized with DoubleCheck, while invoiceInfoViewObjects on the next line is not;
            // both read config.
            this.invoiceViewObjects = DoubleCheck.provider(InvoiceViewObjectsFactory.create(config));
            this.invoiceInfoViewObjects = InvoiceInfoViewObjectsFactory.create(config, paymentWaysViewModel);
            // The bistro, mobile and webpay widgets below take nearly the same inputs; webpay adds
            // analytics and the save card screen interactor but no logger factory.
            this.bistroWidget = BistroWidgetFactory.create(invoiceHolder, routerDelegate, config, paymentWaysViewModel, coroutineDispatchers, loggerFactory);
            this.tbankAvailability = new TBankAvailabilityFactory(domainTools);
            // Takes the most inputs of any widget, including the deeplink pieces also used by
            // sbolPayState, plus Context and the payment method selector.
            this.tbankWidget = TBankWidgetFactory.create(invoiceHolder, invoicePaymentInteractor, routerDelegate, config, paymentWaysViewModel, coroutineDispatchers, loggerFactory, deeplinkSupport, tbankAvailability, deeplinkHandler, launcherState, deeplinkFactory, context, paymentMethodSelector);
            this.mobileWidget = MobileWidgetFactory.create(invoiceHolder, routerDelegate, config, paymentWaysViewModel, coroutineDispatchers, loggerFactory);
            this.webpayWidget = WebPayWidgetFactory.create(invoiceHolder, routerDelegate, config, paymentWaysViewModel, coroutineDispatchers, analytics, saveCardScreen);
            // Memoized with DoubleCheck; cardMappers on the next line is built on it and memoized
            // the same way.
            this.cardDomain = DoubleCheck.provider(CardDomainFactory.create());
            this.cardMappers = DoubleCheck.provider(CardMappersFactory.create(cardDomain));
            this.cardWidget = CardWidgetFactory.create(invoiceHolder, paymentMethodSelector, routerDelegate, analytics, coroutineDispatchers, cardMappers, paymentWaysViewModel, cardViewObjects, cardsHolder);
            // Aggregates six widgets (SBOL pay, bistro, T-Bank, mobile, webpay and card), so it
            // must be wired after all of them.
            this.paymentWaysWidget = PaymentWaysWidgetFactory.create(invoiceHolder, analytics, routerDelegate, coroutineDispatchers, sbolPayWidget, bistroWidget, tbankWidget, mobileWidget, webpayWidget, cardWidget, paymentWaysViewModel, launcherState);
            // Takes paymentWaysWidget and therefore indirectly all six widgets, as well as the
            // cards holder and save card screen interactor.
            this.invoiceScreen = InvoiceViewModelFactory.create(invoiceHolder, finishCodeReceiver, analytics, routerDelegate, launcherState, loggerFactory, invoiceViewObjects, invoiceInfoViewObjects, paymentWaysViewModel, paymentWaysWidget, cardsHolder, saveCardScreen);
            this.manualUpdateScreen = ManualUpdateViewModelFactory.create(routerDelegate, invoiceHolder, config, finishCodeReceiver, paymentWaysViewModel, loggerFactory);
            this.mobileBOtpCode = new MobileBOtpCodeFactory(domainTools);
            // MobileConfirmModuleFactory.create() is passed inline and kept in no field, so
            // nothing else in this graph shares it.
            this.mobileConfirmScreen = MobileConfirmViewModelFactory.create(context, mobileBOtpCode, finishCodeReceiver, routerDelegate, MobileConfirmModuleFactory.create(), analytics, config);
            // The capacity 13 matches the 13 put calls. Keys are view model classes and values are
            // their providers. A new screen needs a put here, and, to be reachable through
            // fragmentFactory(), a fragment entry in viewModels().
            this.viewModelMapBuilder = MapProviderFactory.builder(13).put(BanksViewModel.class, banksViewModel).put(CardsViewModel.class, cardsScreen).put(PaymentViewModel.class, paymentScreen).put(MobileBViewModel.class, mobileBScreen).put(LoadingViewModel.class, loadingScreen).put(WebPaymentViewModel.class, webPaymentScreen).put(DeeplinkResultViewModel.class, deepLinkResultScreen).put(PaymentSuccessViewModel.class, paymentSuccessScreen).put(PaymentErrorViewModel.class, paymentErrorScreen).put(CardSavingViewModel.class, cardSavingScreen).put(InvoiceViewModel.class, invoiceScreen).put(ManualUpdateViewModel.class, manualUpdateScreen).put(MobileConfirmViewModel.class, mobileConfirmScreen).build();
            // Gets the map provider and the logger factory; a view model class missing from the
            // map is not covered by anything wired in this file.
            this.viewModelFactoryImpl = ViewModelFactoryFactory.create(viewModelMapBuilder, loggerFactory);
            // SingleCheck-memoized, so all the fragment factories built below share one view model
            // factory once it exists.
            this.viewModelFactory = SingleCheck.provider(viewModelFactoryImpl);
            this.commonHandlerProvider = SingleCheck.provider(CommonHandlerFactory.create(config, loggerFactory));
            // The verifier is read from the host dependencies and only goes to the web payment
            // fragment factory on the next line.
            this.webViewCertificateVerifier = new WebViewCertificateVerifierFactory(component);
            // The field named webPaymentViewModel holds this fragment factory provider. It is
            // built before the router because internalRouter takes it.
            this.webPaymentViewModel = WebPaymentFragmentFactory.create(viewModelFactory, commonHandlerProvider, webViewCertificateVerifier, loggerFactory);
            // Closes a cycle: internalRouter takes webPaymentViewModel, which takes
            // viewModelFactory, whose map holds screens that took routerDelegate. The next
            // statement points the delegate at a DoubleCheck around this router. That gives one
            // router per component for screens and router() alike, and it can only be done once.
            this.internalRouter = InternalRouterFactory.create(rootContainer, hostRouter, launcherState, webPaymentViewModel, loggerFactory);
            // The router depends on screens that depend on the router, so they get it through this delegate.
            DelegateFactory.setDelegate(this.routerDelegate, DoubleCheck.provider(internalRouter));
            // Built after the delegate is set, although these fragment factories take only the
            // view model factory, the common handler and sometimes the logger factory.
            this.banksViewModelProvider = BanksFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            this.cardsViewModelProvider = CardsFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            this.paymentViewModelProvider = PaymentFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            this.mobileBViewModelProvider = MobileBFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            this.loadingViewModelProvider = LoadingFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            // One of two fragment factories that also take the logger factory; the other is the
            // invoice one.
            this.deepLinkResultViewModelProvider = DeeplinkResultFragmentFactory.create(viewModelFactory, commonHandlerProvider, loggerFactory);
            this.paymentSuccessViewModelProvider = PaymentSuccessFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            this.paymentErrorViewModelProvider = PaymentErrorFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            this.cardSavingViewModelProvider = CardSavingFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            // Also takes the logger factory, like the deeplink result fragment factory.
            this.invoiceViewModelProvider = InvoiceFragmentFactory.create(viewModelFactory, commonHandlerProvider, loggerFactory);
            this.manualUpdateViewModelProvider = ManualUpdateFragmentFactory.create(viewModelFactory, commonHandlerProvider);
            this.mobileConfirmViewModelProvider = MobileConfirmFragmentFactory.create(viewModelFactory, commonHandlerProvider);
        }

        /**
         * Returns the DoubleCheck-memoized RootContainer; the cast is needed because the field is
         * a raw Provider.
         */
        @Override
        public RootContainer rootContainer() {
            return (RootContainer) rootContainer.get();
        }

        /**
         * Backed by no provider: it reads the host getter anew on every call and throws
         * NullPointerException if that returns null.
         */
        @Override
        public LauncherDomainState launcherDomainState() {
            return Preconditions.checkNotNullFromComponent(component.getLauncherDomainState());
        }

        /**
         * Reads the host directly rather than through the config provider; it is the same getter
         * with the same null check.
         */
        @Override
        public Config config() {
            return Preconditions.checkNotNullFromComponent(component.getConfig());
        }

        /**
         * Same SingleCheck-memoized instance that every fragment factory received.
         */
        @Override
        public CommonHandler commonHandler() {
            return (CommonHandler) commonHandlerProvider.get();
        }

        /**
         * Each call builds a new ScreenFragmentFactory over a new map, but the providers inside
         * are shared, so the fragments still draw on the same memoized objects.
         */
        @Override
        public FragmentFactory fragmentFactory() {
            return createFragmentFactory();
        }

        /**
         * Unlike the other accessors, returns the host router with no null check, so a null from
         * the host reaches the caller as is.
         */
        @Override
        public PaylibHostRouter getHostRouter() {
            return component.getHostRouter();
        }

        /**
         * Calls the same getter as the logger factory provider, with the same null check.
         */
        @Override
        public PaylibLoggerFactory getLoggerFactory() {
            return Preconditions.checkNotNullFromComponent(loggingTools.getLoggerFactory());
        }

        /**
         * Goes through routerDelegate, whose target is the DoubleCheck-wrapped internal router, so
         * this returns the very router the screens navigate with.
         */
        @Override
        public InternalPaylibRouter router() {
            return (InternalPaylibRouter) routerDelegate.get();
        }

        /**
         * Builds a new 13-entry map on every call, keyed by fragment class. The WebPaymentFragment
         * entry uses the webPaymentViewModel field, and every other entry uses the matching field
         * named with ViewModelProvider.
         */
        public final Map viewModels() {
            return MapBuilder.newMapBuilder(13).put(BanksFragment.class, banksViewModelProvider).put(CardsFragment.class, cardsViewModelProvider).put(PaymentFragment.class, paymentViewModelProvider).put(MobileBFragment.class, mobileBViewModelProvider).put(LoadingFragment.class, loadingViewModelProvider).put(WebPaymentFragment.class, webPaymentViewModel).put(DeeplinkResultFragment.class, deepLinkResultViewModelProvider).put(PaymentSuccessFragment.class, paymentSuccessViewModelProvider).put(PaymentErrorFragment.class, paymentErrorViewModelProvider).put(CardSavingFragment.class, cardSavingViewModelProvider).put(InvoiceFragment.class, invoiceViewModelProvider).put(ManualUpdateFragment.class, manualUpdateViewModelProvider).put(MobileConfirmFragment.class, mobileConfirmViewModelProvider).build();
        }

        /**
         * Called by fragmentFactory(); needs initialize to have run, since it reads the fragment
         * provider fields.
         */
        public final ScreenFragmentFactory createFragmentFactory() {
            return new ScreenFragmentFactory(viewModels());
        }

        /**
         * The only host adapter besides DeviceAuthDelegateFactory without a null check;
         * internalRouter receives it.
         */
        public static final class HostRouterFactory implements Provider {
            public final PaylibNativeDependencies component;

            public HostRouterFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public PaylibHostRouter get() {
                return component.getHostRouter();
            }
        }

        /**
         * Unscoped, so each get() calls getLauncherState() again. Many consumers take it, among
         * them sbolPayState, the purchase domains, the launcher interactor and the router.
         */
        public static final class LauncherStateFactory implements Provider {
            public final PaylibNativeDependencies component;

            public LauncherStateFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public LauncherState get() {
                return Preconditions.checkNotNullFromComponent(component.getLauncherState());
            }
        }

        /**
         * Supplies the host's analytics with a null check; it reaches 11 of the 13 registered view
         * models, all but loading and manual update.
         */
        public static final class AnalyticsFactory implements Provider {
            public final PaylibNativeDependencies component;

            public AnalyticsFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public Analytics get() {
                return Preconditions.checkNotNullFromComponent(component.getAnalytics());
            }
        }

        /**
         * config() calls the same host getter directly instead of going through this adapter.
         */
        public static final class ConfigFactory implements Provider {
            public final PaylibNativeDependencies component;

            public ConfigFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public Config get() {
                return Preconditions.checkNotNullFromComponent(component.getConfig());
            }
        }

        /**
         * Reads Context from the platform tools; banksViewModel, tbankWidget and
         * mobileConfirmScreen take it.
         */
        public static final class ContextFactory implements Provider {
            public final PaylibPlatformTools platformTools;

            public ContextFactory(PaylibPlatformTools platformTools) {
                this.platformTools = platformTools;
            }

            @Override
            public Context get() {
                return Preconditions.checkNotNullFromComponent(platformTools.getContext());
            }
        }

        /**
         * Only banksViewModel takes this interactor.
         */
        public static final class BanksInteractorFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public BanksInteractorFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public BanksInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getBanksInteractor());
            }
        }

        /**
         * Read from the host dependencies rather than the domain tools; only banksViewModel takes
         * it.
         */
        public static final class SbpInteractorFactory implements Provider {
            public final PaylibNativeDependencies component;

            public SbpInteractorFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public SbpInteractor get() {
                return Preconditions.checkNotNullFromComponent(component.getSbpInteractor());
            }
        }

        /**
         * Widely shared: most screens, from banks to mobile confirm, receive this same adapter.
         */
        public static final class FinishCodeReceiverFactory implements Provider {
            public final PaylibNativeDependencies component;

            public FinishCodeReceiverFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public FinishCodeReceiver get() {
                return Preconditions.checkNotNullFromComponent(component.getFinishCodeReceiver());
            }
        }

        /**
         * Unscoped, so each consumer's get() asks the logging tools again.
         */
        public static final class LoggerFactoryFactory implements Provider {
            public final PaylibLoggingTools loggingTools;

            public LoggerFactoryFactory(PaylibLoggingTools loggingTools) {
                this.loggingTools = loggingTools;
            }

            @Override
            public PaylibLoggerFactory get() {
                return Preconditions.checkNotNullFromComponent(loggingTools.getLoggerFactory());
            }
        }

        /**
         * The invoice holder is one of the inputs most widely passed in initialize, reaching
         * screens and all widgets except SBOL pay's own state.
         */
        public static final class InvoiceHolderFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public InvoiceHolderFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public InvoiceHolder get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getInvoiceHolder());
            }
        }

        /**
         * Consumed by the SBOL pay and T-Bank widgets, commonViewModel, and the payment and web
         * payment screens.
         */
        public static final class InvoicePaymentInteractorFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public InvoicePaymentInteractorFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public InvoicePaymentInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getInvoicePaymentInteractor());
            }
        }

        /**
         * Dispatchers come from the platform tools; commonPurchase and most widgets take them.
         */
        public static final class CoroutineDispatchersFactory implements Provider {
            public final PaylibPlatformTools platformTools;

            public CoroutineDispatchersFactory(PaylibPlatformTools platformTools) {
                this.platformTools = platformTools;
            }

            @Override
            public CoroutineDispatchers get() {
                return Preconditions.checkNotNullFromComponent(platformTools.getCoroutineDispatchers());
            }
        }

        /**
         * Read from the host; sbolPayState and tbankWidget are its consumers.
         */
        public static final class DeeplinkHandlerFactory implements Provider {
            public final PaylibNativeDependencies component;

            public DeeplinkHandlerFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public DeeplinkHandler get() {
                return Preconditions.checkNotNullFromComponent(component.getDeeplinkHandler());
            }
        }

        /**
         * Read from the domain tools; like the deeplink handler, it goes to sbolPayState and
         * tbankWidget.
         */
        public static final class DeeplinkFactoryFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public DeeplinkFactoryFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public PaylibDeeplinkFactory get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getPaylibDeeplinkFactory());
            }
        }

        /**
         * Calls the getter under its own spelling; only sbolPayState takes the result.
         */
        public static final class SbolAvailabilityFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public SbolAvailabilityFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public SbolAvailabilityInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getSbolAccesabilityInteractor());
            }
        }

        /**
         * sbolPayState and tbankWidget both take this interactor.
         */
        public static final class DeeplinkSupportFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public DeeplinkSupportFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public DeeplinkSupportInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getDeeplinkSupportInteractor());
            }
        }

        /**
         * Taken by the SBOL pay, T-Bank and card widgets and by the web payment screen.
         */
        public static final class PaymentMethodSelectorFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public PaymentMethodSelectorFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public PaymentMethodSelector get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getPaymentMethodSelector());
            }
        }

        /**
         * Taken by cardsScreen, cardWidget and invoiceScreen.
         */
        public static final class CardsHolderFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public CardsHolderFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public CardsHolder get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getCardsHolder());
            }
        }

        /**
         * Read from the host; cardsScreen, webpayWidget and invoiceScreen take it.
         */
        public static final class SaveCardScreenFactory implements Provider {
            public final PaylibNativeDependencies component;

            public SaveCardScreenFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public SaveCardScreenInteractor get() {
                return Preconditions.checkNotNullFromComponent(component.getSaveCardScreenInteractor());
            }
        }

        /**
         * Returns the host's delegate with no null check; only deviceAuthViewModel takes it.
         */
        public static final class DeviceAuthDelegateFactory implements Provider {
            public final PaylibNativeDependencies component;

            public DeviceAuthDelegateFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public DeviceAuthDelegate get() {
                return component.getDeviceAuthDelegate();
            }
        }

        /**
         * Both purchase chains, plain and processor, share this adapter.
         */
        public static final class PurchasesNetworkClientFactory implements Provider {
            public final PaylibPaymentTools paymentTools;

            public PurchasesNetworkClientFactory(PaylibPaymentTools paymentTools) {
                this.paymentTools = paymentTools;
            }

            @Override
            public PurchasesNetworkClient get() {
                return Preconditions.checkNotNullFromComponent(paymentTools.getPurchasesNetworkClient());
            }
        }

        /**
         * Calls the getter under its own singular spelling; both purchase chains share it.
         */
        public static final class ApplicationsNetworkClientFactory implements Provider {
            public final PaylibPaymentTools paymentTools;

            public ApplicationsNetworkClientFactory(PaylibPaymentTools paymentTools) {
                this.paymentTools = paymentTools;
            }

            @Override
            public ApplicationsNetworkClient get() {
                return Preconditions.checkNotNullFromComponent(paymentTools.getApplicationNetworkClient());
            }
        }

        /**
         * Stored in the field launcherDomain; only commonViewModel takes it.
         */
        public static final class LauncherFactory implements Provider {
            public final PaylibNativeDependencies component;

            public LauncherFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public Launcher get() {
                return Preconditions.checkNotNullFromComponent(component.getLauncher());
            }
        }

        /**
         * Calls the getter under its own spelling; only mobileBScreen takes it.
         */
        public static final class MobileBPaymentsFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public MobileBPaymentsFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public MobileBPaymentsInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getMoblieBPaymentsInteractor());
            }
        }

        /**
         * Only loadingScreen takes the subscriptions interactor.
         */
        public static final class SubscriptionsFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public SubscriptionsFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public SubscriptionsInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getSubscriptionsInteractor());
            }
        }

        /**
         * Only tbankWidget takes this availability interactor.
         */
        public static final class TBankAvailabilityFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public TBankAvailabilityFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public TBankAvailabilityInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getTBankAvailabilityInteractor());
            }
        }

        /**
         * Calls the getter under its own spelling; only mobileConfirmScreen takes it.
         */
        public static final class MobileBOtpCodeFactory implements Provider {
            public final PaylibDomainTools domainTools;

            public MobileBOtpCodeFactory(PaylibDomainTools domainTools) {
                this.domainTools = domainTools;
            }

            @Override
            public MoblieBOtpCodeInteractor get() {
                return Preconditions.checkNotNullFromComponent(domainTools.getMoblieBOtpCodeInteractor());
            }
        }

        /**
         * Read from the host with a null check; the web payment fragment factory is its only
         * consumer.
         */
        public static final class WebViewCertificateVerifierFactory implements Provider {
            public final PaylibNativeDependencies component;

            public WebViewCertificateVerifierFactory(PaylibNativeDependencies component) {
                this.component = component;
            }

            @Override
            public WebViewCertificateVerifier get() {
                return Preconditions.checkNotNullFromComponent(component.getWebViewCertificateVerifier());
            }
        }
    }
}
