/*
 * Config is an immutable settings object that adds an Integration choice to the common, payments
 * and analytics settings it passes up to ConfigWithoutIntegration. An Integration takes one of
 * three shapes: Auto holds a list of allowed integrations, Privonor holds an Authentication and
 * optional Events settings, and GooglePlay comes in two flavours that each wrap an alternative
 * integration plus two flags. Every with method builds a new object with one part swapped and the
 * other parts copied by reference, so an instance is never changed after construction. Callers
 * branch on the concrete shape through the fold methods. Authentication also has one as* accessor
 * per variant, and each accessor returns a value only for its own type.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class Config extends ConfigWithoutIntegration {

    /**
     * Integration is the root of the shapes that fold tells apart. The subclasses shown are Auto,
     * Privonor and the two GooglePlay flavours.
     */
    public abstract static class Integration {

        /**
         * GooglePlay is abstract and package-private, so outside code uses it only through
         * WithUserChoice and WithAlternativeOnly. Both carry the same three fields, declared
         * further down in this class.
         */
        abstract static class GooglePlay extends Integration {

            public static final class WithAlternativeOnly extends GooglePlay {

                /**
                 * This constructor takes the defaults from the GooglePlay one-argument
                 * constructor: lazy alternative integration on, product query mirroring off.
                 */
                public WithAlternativeOnly(Integration integration) {
                    super(integration);
                }

                public WithAlternativeOnly(
                    Integration alternativeIntegration,
                    boolean lazyAlternativeIntegration,
                    boolean mirrorProductQueryingForAlternativeIntegration
                ) {
                    super(
                        alternativeIntegration,
                        lazyAlternativeIntegration,
                        mirrorProductQueryingForAlternativeIntegration
                    );
                }

                /**
                 * Returns a new WithAlternativeOnly that keeps the alternative integration and the
                 * mirroring flag and replaces only the lazy flag. The receiver is left as it was,
                 * so a call whose result is dropped has no effect.
                 */
                public WithAlternativeOnly withLazyAlternativeIntegration(boolean lazyAlternativeIntegration) {
                    return new WithAlternativeOnly(
                        getAlternativeIntegration(),
                        lazyAlternativeIntegration,
                        isMirroringProductQueriesForAlternativeIntegration()
                    );
                }

                /**
                 * Uses the same copy pattern as withLazyAlternativeIntegration, but here only the
                 * mirroring flag is replaced.
                 */
                public WithAlternativeOnly withMirrorProductQueriesForAlternativeIntegration(
                    boolean mirrorProductQueriesForAlternativeIntegration
                ) {
                    return new WithAlternativeOnly(
                        getAlternativeIntegration(),
                        isLazyAlternativeIntegration(),
                        mirrorProductQueriesForAlternativeIntegration
                    );
                }
            }

            /**
             * WithUserChoice matches WithAlternativeOnly field for field. The two differ only in
             * type, and GooglePlay.fold uses that type to pick the handler.
             */
            public static final class WithUserChoice extends GooglePlay {

                public WithUserChoice(Integration integration) {
                    super(integration);
                }

                public WithUserChoice(
                    Integration alternativeIntegration,
                    boolean lazyAlternativeIntegration,
                    boolean mirrorProductQueryingForAlternativeIntegration
                ) {
                    super(
                        alternativeIntegration,
                        lazyAlternativeIntegration,
                        mirrorProductQueryingForAlternativeIntegration
                    );
                }

                /**
                 * Returns WithUserChoice rather than GooglePlay, so chained calls keep the
                 * user-choice flavour. For example,
                 * forGooglePlayWithChoice(x).withLazyAlternativeIntegration(false) gives a
                 * WithUserChoice with x, lazy false and mirroring false.
                 */
                public WithUserChoice withLazyAlternativeIntegration(boolean lazyAlternativeIntegration) {
                    return new WithUserChoice(
                        getAlternativeIntegration(),
                        lazyAlternativeIntegration,
                        isMirroringProductQueriesForAlternativeIntegration()
                    );
                }

                public WithUserChoice withMirrorProductQueriesForAlternativeIntegration(
                    boolean mirrorProductQueriesForAlternativeIntegration
                ) {
                    return new WithUserChoice(
                        getAlternativeIntegration(),
                        isLazyAlternativeIntegration(),
                        mirrorProductQueriesForAlternativeIntegration
                    );
                }
            }

            /**
             * This is the integration used alongside Google Play. The constructors store it as
             * given, with no null check.
             */
            public final Integration alternativeIntegration;
            public final boolean lazyAlternativeIntegration;
            public final boolean mirrorProductQueryingForAlternativeIntegration;

            public GooglePlay(Integration alternativeIntegration) {
                // The defaults are true for the lazy flag and false for mirroring, and every
                // factory in Integration relies on them.
                this(alternativeIntegration, true, false);
            }

            public GooglePlay(
                Integration alternativeIntegration,
                boolean lazyAlternativeIntegration,
                boolean mirrorProductQueryingForAlternativeIntegration
            ) {
                super();

                this.alternativeIntegration = alternativeIntegration;
                this.lazyAlternativeIntegration = lazyAlternativeIntegration;
                this.mirrorProductQueryingForAlternativeIntegration = mirrorProductQueryingForAlternativeIntegration;
            }

            <T> T fold(
                Function<WithUserChoice, ? extends T> onWithUserChoice,
                Function<WithAlternativeOnly, ? extends T> onWithAlternativeOnly
            ) {
                // Any GooglePlay that is not WithUserChoice is cast to WithAlternativeOnly. Both
                // shown subclasses are final, but a third subclass would fail here with
                // ClassCastException.
                if (this instanceof WithUserChoice) {
                    return onWithUserChoice.apply(((WithUserChoice) this));
                } else {
                    return onWithAlternativeOnly.apply(((WithAlternativeOnly) this));
                }
            }

            public Integration getAlternativeIntegration() {
                return alternativeIntegration;
            }

            public boolean isLazyAlternativeIntegration() {
                return lazyAlternativeIntegration;
            }

            public boolean isMirroringProductQueriesForAlternativeIntegration() {
                return mirrorProductQueryingForAlternativeIntegration;
            }
        }

        public static final class Privonor extends Integration {

            /**
             * Every authentication variant carries a ProjectId. The six as* methods work as a type
             * test: each returns the instance only from the variant it names and an empty Optional
             * everywhere else.
             */
            public static abstract class Authentication implements IAuthentication {

                public static final class ForAutoJWT extends Authentication {

                    /**
                     * This enum chooses how the device id for the auto JWT flow is produced. The
                     * short forAutoJWT factory picks NATIVE_DEVICE_ID.
                     */
                    public enum DeviceIdGenerationMethod {

                        RANDOM_UUID,

                        NATIVE_DEVICE_ID
                    }

                    public final LoginUuid loginUuid;
                    public final DeviceIdGenerationMethod deviceIdGenerationMethod;
                    public final boolean forceLogoutExistingJWTs;

                    public ForAutoJWT(
                        ProjectId projectId,
                        LoginUuid loginUuid,
                        DeviceIdGenerationMethod deviceIdGenerationMethod,
                        boolean forceLogoutExistingJWTs
                    ) {
                        super(projectId);

                        this.loginUuid = loginUuid;
                        this.deviceIdGenerationMethod = deviceIdGenerationMethod;
                        this.forceLogoutExistingJWTs = forceLogoutExistingJWTs;
                    }

                    /**
                     * Each variant overrides all six as* methods so that exactly one of them is
                     * non-empty, and Authentication.fold depends on that.
                     */
                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    public DeviceIdGenerationMethod getDeviceIdGenerationMethod() {
                        return deviceIdGenerationMethod;
                    }

                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    public boolean isForceLogoutExistingJWTs() {
                        return forceLogoutExistingJWTs;
                    }
                }

                public static final class ForJWT extends Authentication {

                    public final JWT jwt;
                    public final JWTRefresher refresher;

                    /**
                     * The refresher may be null, because forJWT(projectId, jwt) passes null for
                     * it.
                     */
                    public ForJWT(ProjectId projectId, JWT jwt, JWTRefresher refresher) {
                        super(projectId);

                        this.jwt = jwt;
                        this.refresher = refresher;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    public JWT getJwt() {
                        return jwt;
                    }

                    public JWTRefresher getRefresher() {
                        return refresher;
                    }
                }

                /**
                 * ForOAuth2 is not final because ForWidget and ForSocialWithOAuth2 extend it. Both
                 * subclasses override asForOAuth2 to return empty, so neither is ever reported as
                 * plain OAuth2.
                 */
                public static class ForOAuth2 extends Authentication {

                    public final LoginUuid loginUuid;
                    public final OAuth2ClientId oauth2ClientId;
                    public final boolean socialClaimsDecayAllowed;

                    public ForOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, boolean socialClaimsDecayAllowed) {
                        super(projectId);

                        this.loginUuid = loginUuid;
                        this.oauth2ClientId = oauth2ClientId;
                        this.socialClaimsDecayAllowed = socialClaimsDecayAllowed;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    public OAuth2ClientId getOAuth2ClientId() {
                        return oauth2ClientId;
                    }

                    public boolean isSocialClaimsDecayAllowed() {
                        return socialClaimsDecayAllowed;
                    }
                }

                /**
                 * ForWidget always passes true for socialClaimsDecayAllowed to the OAuth2 base,
                 * whatever the caller wants.
                 */
                public static final class ForWidget extends ForOAuth2 {

                    public final LocaleInfo locale;

                    public ForWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LocaleInfo locale) {
                        super(projectId, loginUuid, oauth2ClientId, true);

                        this.locale = locale;
                    }

                    /**
                     * This override replaces the inherited Optional.of(this), so fold sends a
                     * widget to onWidget instead of onOAuth2.
                     */
                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.of(this);
                    }

                    /**
                     * Wraps the nullable locale in an Optional. forWidget always stores null, so a
                     * widget built through that factory returns Optional.empty here.
                     */
                    Optional<LocaleInfo> getLocale() {
                        return Optional.ofNullable(locale);
                    }
                }

                public static final class ForSocial extends Authentication {

                    public final LoginUuid loginUuid;
                    public final LoginUtils.SocialProvider socialProvider;
                    public final String socialAccessToken;

                    public ForSocial(ProjectId projectId, LoginUuid loginUuid, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                        super(projectId);

                        this.loginUuid = loginUuid;
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }

                   /**
                    * ForSocial extends Authentication directly, unlike ForSocialWithOAuth2, so it
                    * has no OAuth2 client id and no decay flag.
                    */
                   @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    public String getSocialAccessToken() {
                        return socialAccessToken;
                    }

                    public LoginUtils.SocialProvider getSocialProvider() {
                        return socialProvider;
                    }
                }

                public static final class ForSocialWithOAuth2 extends ForOAuth2 {

                    public final LoginUtils.SocialProvider socialProvider;
                    public final String socialAccessToken;

                    public ForSocialWithOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                        // Like ForWidget, this forces socialClaimsDecayAllowed to true, and it
                        // inherits the loginUuid and client id getters from ForOAuth2.
                        super(projectId, loginUuid, oauth2ClientId, true);

                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }

                    /**
                     * Hiding the inherited OAuth2 match means fold routes this instance to
                     * onSocialWithOAuth2 and not to onOAuth2.
                     */
                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.of(this);
                    }

                    public String getSocialAccessToken() {
                        return socialAccessToken;
                    }

                    public LoginUtils.SocialProvider getSocialProvider() {
                        return socialProvider;
                    }
                }

                /**
                 * projectId is set once in the shared constructor and read by every variant
                 * through getProjectId.
                 */
                public final ProjectId projectId;

                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid) {
                    // The short form defaults to NATIVE_DEVICE_ID and does not force logout of
                    // existing JWTs.
                    return forAutoJWT(
                        projectId,
                        loginUuid,
                        ForAutoJWT.DeviceIdGenerationMethod.NATIVE_DEVICE_ID,
                        false
                    );
                }

                public static ForAutoJWT forAutoJWT(
                    ProjectId projectId,
                    LoginUuid loginUuid,
                    ForAutoJWT.DeviceIdGenerationMethod deviceIdGenerationMethod,
                    boolean forceLogoutExistingJWTs
                ) {
                    return new ForAutoJWT(
                        projectId,
                        loginUuid,
                        deviceIdGenerationMethod,
                        forceLogoutExistingJWTs
                    );
                }

                public static ForJWT forJWT(ProjectId projectId, JWT jwt) {
                    // With no refresher given, the ForJWT stores null in its refresher field.
                    return forJWT(projectId, jwt, null);
                }

                public static ForJWT forJWT(ProjectId projectId, JWT jwt, JWTRefresher refresher) {
                    return new ForJWT(projectId, jwt, refresher);
                }

                public static ForOAuth2 forOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    // socialClaimsDecayAllowed defaults to true here, the same value that
                    // ForWidget and ForSocialWithOAuth2 always force.
                    return forOAuth2(projectId, loginUuid, oauth2ClientId, true);
                }

                public static ForOAuth2 forOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, boolean socialClaimsDecayAllowed) {
                    return new ForOAuth2(projectId, loginUuid, oauth2ClientId, socialClaimsDecayAllowed);
                }

                public static ForSocial forSocial(ProjectId projectId, LoginUuid loginUuid, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                    return new ForSocial(projectId, loginUuid, socialProvider, socialAccessToken);
                }

                /**
                 * This overload differs only by the extra OAuth2ClientId parameter, and that
                 * parameter decides whether the result is ForSocialWithOAuth2 or plain ForSocial.
                 */
                public static ForSocialWithOAuth2 forSocial(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                    return new ForSocialWithOAuth2(projectId, loginUuid, oauth2ClientId, socialProvider, socialAccessToken);
                }

                public static ForWidget forWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    // The locale is always null through this factory, so getLocale returns empty
                    // for the result.
                    return new ForWidget(projectId, loginUuid, oauth2ClientId, null);
                }

                public Authentication(ProjectId projectId) {
                    super();

                    this.projectId = projectId;
                }

                public abstract Optional<ForAutoJWT> asForAutoJWT();

                public abstract Optional<ForJWT> asForJWT();

                public abstract Optional<ForOAuth2> asForOAuth2();

                public abstract Optional<ForWidget> asForWidget();

                public abstract Optional<ForSocial> asForSocial();

                public abstract Optional<ForSocialWithOAuth2> asForSocialWithOAuth2();

                // Applies the handler matching the concrete authentication type
                public <T> T fold(
                    Function<ForOAuth2, ? extends T> onOAuth2,
                    Function<ForJWT, ? extends T> onJWT,
                    Function<ForAutoJWT, ? extends T> onAutoJWT,
                    Function<ForWidget, ? extends T> onWidget,
                    Function<ForSocialWithOAuth2, ? extends T> onSocialWithOAuth2,
                    Function<ForSocial, ? extends T> onSocial
                ) {
                    // The checks run in the order OAuth2, JWT, AutoJWT, Widget, SocialWithOAuth2,
                    // Social, with each later check passed to OptionalUtils.or as a lambda.
                    // Because each variant answers only its own as* method, the order does not
                    // change the result; for a ForWidget, the first three are empty and
                    // asForWidget yields the value for onWidget. Optional.map turns a handler's
                    // null result into empty, so if the chosen handler returns null the final get
                    // throws NoSuchElementException.
                    return OptionalUtils.or(
                        OptionalUtils.or(
                            OptionalUtils.or(
                                OptionalUtils.or(
                                    OptionalUtils.or(asForOAuth2().map(onOAuth2), () -> asForJWT().map(onJWT)),
                                    () -> asForAutoJWT().map(onAutoJWT)),
                                () -> asForWidget().map(onWidget)),
                            () -> asForSocialWithOAuth2().map(onSocialWithOAuth2)),
                        () -> asForSocial().map(onSocial))
                        .get();
                }

                public ProjectId getProjectId() {
                    return projectId;
                }
            }

            public static final class Events {

                public static final class Builder  {

                    /**
                     * This default is used when the builder's period is zero or negative.
                     */
                    public static final long DEFAULT_QUERY_PERIOD_MILLIS = 5000L;

                    public IPrivonorEventListener eventListener = null;
                    /**
                     * The period starts at the default. Setting it to null makes build pass a null
                     * EventQueryPeriod to Events.
                     */
                    public Long defaultQueryPeriodMillis = DEFAULT_QUERY_PERIOD_MILLIS;
                    public EventQueryProfile queryProfileIfExpectingPurchases = null;
                    public boolean externalFreePurchaseHandlingEnabled = false;

                    public Builder() {
                    }

                    public Events build() {
                        // Normalises the period before wrapping it: null stays null, while 0 and
                        // -1 both become 5000 and 2000 stays 2000. The fields are read only at
                        // this call, so changing the builder later does not affect Events that
                        // were already built.
                        return new Events(
                            eventListener,
                            Optional.ofNullable(defaultQueryPeriodMillis)
                                .map(p -> (p > 0) ? defaultQueryPeriodMillis : DEFAULT_QUERY_PERIOD_MILLIS)
                                .map(EventQueryPeriod::new)
                                .orElse(null),
                            queryProfileIfExpectingPurchases,
                            externalFreePurchaseHandlingEnabled
                        );
                    }

                    /**
                     * Each setter changes this builder in place and returns it for chaining;
                     * nothing is checked until build.
                     */
                    public Builder withDefaultQueryPeriodMillis(Long defaultQueryPeriodMillis) {
                        this.defaultQueryPeriodMillis = defaultQueryPeriodMillis;
                        return this;
                    }

                    public Builder withEventListener(IPrivonorEventListener eventListener) {
                        this.eventListener = eventListener;
                        return this;
                    }

                    public Builder withExternalFreePurchaseHandlingEnabled(boolean externalFreePurchaseHandlingEnabled) {
                        this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                        return this;
                    }

                    public Builder withQueryProfileIfExpectingPurchases(EventQueryProfile queryProfileIfExpectingPurchases) {
                        this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                        return this;
                    }
                }

                public final IPrivonorEventListener eventListener;
                public final EventQueryPeriod defaultQueryPeriod;
                public final EventQueryProfile queryProfileIfExpectingPurchases;
                public final boolean externalFreePurchaseHandlingEnabled;

                /**
                 * The public constructor stores values as given and skips the builder's
                 * normalisation, so a directly built Events can hold any period, including null.
                 */
                public Events(
                    IPrivonorEventListener eventListener,
                    EventQueryPeriod defaultQueryPeriod,
                    EventQueryProfile queryProfileIfExpectingPurchases,
                    boolean externalFreePurchaseHandlingEnabled
                ) {
                    this.eventListener = eventListener;
                    this.defaultQueryPeriod = defaultQueryPeriod;
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                }

                public EventQueryPeriod getDefaultQueryPeriod() {
                    return defaultQueryPeriod;
                }

                public IPrivonorEventListener getEventListener() {
                    return eventListener;
                }

                public EventQueryProfile getQueryProfileIfExpectingPurchases() {
                    return queryProfileIfExpectingPurchases;
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public boolean isExternalFreePurchaseHandlingEnabled() {
                    return externalFreePurchaseHandlingEnabled;
                }
            }

            public final Authentication authentication;
            public final Events events;

            public Privonor(Authentication authentication) {
                // Without an Events argument the integration has events set to null, and getEvents
                // then returns null.
                this(authentication, null);
            }

            public Privonor(Authentication authentication, Events events) {
                super();

                this.authentication = authentication;
                this.events = events;
            }

            public Authentication getAuthentication() {
                return authentication;
            }

            public Events getEvents() {
                return events;
            }

            /**
             * Both with methods return a new Privonor and reuse the other field by reference.
             */
            public Privonor withAuthentication(Authentication authentication) {
                return new Privonor(authentication, events);
            }

            public Privonor withEvents(Events events) {
                return new Privonor(authentication, events);
            }
        }

        public static final class Auto extends Integration {

            /**
             * The list is stored by reference as passed. The no-argument constructor supplies the
             * immutable Collections.emptyList().
             */
            public final List<Integration> allowedIntegrations;

            public Auto() {
                this(Collections.emptyList());
            }

            public Auto(List<Integration> allowedIntegrations) {
                super();

                this.allowedIntegrations = allowedIntegrations;
            }

            public List<Integration> getAllowedIntegrations() {
                return allowedIntegrations;
            }

            public Auto withAllowedIntegration(Integration allowedIntegration) {
                // Matching uses identity (==), not equals. Adding the same instance again returns
                // this unchanged, while an equal but distinct instance is appended: with [a],
                // adding a gives the same Auto, and adding b gives a new Auto holding [a, b].
                if (allowedIntegrations.stream().anyMatch(v -> v == allowedIntegration))
                    return this;

                // The entries are copied into a new list one slot larger. This leaves the original
                // Auto and its list untouched, including the immutable empty default, which could
                // not be added to.
                final List<Integration> allowedIntegrations = new ArrayList<>(this.allowedIntegrations.size() + 1);
                allowedIntegrations.addAll(this.allowedIntegrations);

                allowedIntegrations.add(allowedIntegration);

                return new Auto(allowedIntegrations);
            }
        }

        public static GooglePlay.WithUserChoice forGooglePlayWithChoice(Integration alternativeIntegration) {
            // Both GooglePlay factories use the one-argument constructors, so the result is lazy
            // and not mirroring until the with methods change it.
            return new GooglePlay.WithUserChoice(alternativeIntegration);
        }

        public static GooglePlay.WithAlternativeOnly forGooglePlayWithAlternativeOnly(Integration alternativeIntegration) {
            return new GooglePlay.WithAlternativeOnly(alternativeIntegration);
        }

        public static Privonor forPrivonor(Privonor.Authentication authentication) {
            return new Privonor(authentication);
        }

        public static Auto forAuto() {
            // The result starts with an empty allowed list, and entries are added through
            // withAllowedIntegration.
            return new Auto();
        }

        <T> T fold(
            Function<Auto, T> onAuto,
            Function<Privonor, T> onPrivonor,
            Function<GooglePlay, T> onGooglePlay
        ) {
            // The tests run Auto first, then Privonor, and anything else is cast to GooglePlay. An
            // Integration of any other subclass would therefore throw ClassCastException.
            if (this instanceof Auto) {
                return onAuto.apply((Auto) this);
            } else if (this instanceof Privonor) {
                return onPrivonor.apply((Privonor) this);
            } else {
                return onGooglePlay.apply((GooglePlay) this);
            }
        }
    }

    /**
     * The integration is stored without a null check, and toString depends on it being non-null.
     */
    public final Integration integration;

    public Config(Common common, Integration integration, Payments payments, Analytics analytics) {
        // common, payments and analytics go to ConfigWithoutIntegration, which the with methods
        // below read back as inherited fields.
        super(common, payments, analytics);

        this.integration = integration;
    }

    public Config withAnalytics(Analytics analytics) {
        // Each plain with rebuilds the whole Config through the four-argument constructor and
        // passes the unchanged parts by reference.
        return new Config(common, integration, payments, analytics);
    }

    public Config withCommon(Common common) {
        return new Config(common, integration, payments, analytics);
    }

    public Config withIntegration(Integration integration) {
        return new Config(common, integration, payments, analytics);
    }

    public Config withPayments(Payments payments) {
        return new Config(common, integration, payments, analytics);
    }

    public Config withAnalytics(Function<Analytics, Analytics> mapper) {
        // The mapper variants apply the mapper to the current value and pass the result through
        // the plain with. For example, withIntegration(i -> ((Integration.Auto)
        // i).withAllowedIntegration(x)) gives a new Config whose Auto also allows x.
        return withAnalytics(mapper.apply(analytics));
    }

    public Config withCommon(Function<Common, Common> mapper) {
        return withCommon(mapper.apply(common));
    }

    public Config withIntegration(Function<Integration, Integration> mapper) {
        return withIntegration(mapper.apply(integration));
    }

    public Config withPayments(Function<Payments, Payments> mapper) {
        return withPayments(mapper.apply(payments));
    }

    public Integration getIntegration() {
        return integration;
    }

    @Override
    public String toString() {
        // Adds the simple class name of the integration, such as WithUserChoice or Privonor, to the
        // parent's text. A null integration makes this throw NullPointerException.
        return super.toString() +
            "\nIntegration: " + integration.getClass().getSimpleName();
    }
}
