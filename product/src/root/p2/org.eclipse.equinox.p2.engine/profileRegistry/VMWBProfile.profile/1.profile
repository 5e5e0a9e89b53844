<?xml version='1.0' encoding='UTF-8'?>
<?profile version='1.0.0'?>
<!-- The product's p2 profile (eclipse.p2.profile in configuration/config.ini), which the install
     wizard installs into. The product's own bundles are listed in config.ini, not here. -->
<profile id='VMWBProfile' timestamp='1'>
</profile>
