lazy val root = (project in file("."))
  .enablePlugins(PlayJava)
  .disablePlugins(PlayLayoutPlugin)
  .settings(
    name := "log-annotation",
    scalaVersion := "2.13.16",
    libraryDependencies ++= Seq(guice, "com.github.sbt" % "junit-interface" % "0.13.3" % Test)
  )
