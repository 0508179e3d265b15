<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- The help of the MVPHelpButton popups (util/MVPHelpButtonHelper): each help id is a map id of map.jhm. -->
<helpset version="2.0">
  <title>Printer Manager Help</title>
  <maps>
    <homeID>AccountName</homeID>
    <mapref location="map.jhm"/>
  </maps>
</helpset>
