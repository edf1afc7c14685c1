/*
 * Part of the backend stand-in (see Backend): registers each area's endpoints.
 */
package com.raltatia.stub.backend;

final class Routes {
    private Routes() {
    }

    static void register(Backend backend) {
        NotifyRoutes.register(backend);
        MediaRoutes.register(backend);
        SettingsRoutes.register(backend);
        GuideRoutes.register(backend);
        SpeedTestRoutes.register(backend);
        SignInRoutes.register(backend);
        PackageRoutes.register(backend);
        VideoRoutes.register(backend);
        ChannelRoutes.register(backend);
        DvrRoutes.register(backend);
        WelcomeRoutes.register(backend);
        AccountRoutes.register(backend);
    }
}
