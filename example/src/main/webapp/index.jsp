<%@ taglib prefix="gcal" uri="http://cj.com/gcal" %>
<html>
<body>
<p><gcal:link text="Programming Group Meeting" dateStart="2008-04-26" timeStart="13:00" timeEnd="15:00"
	details="Weekly meeting. Do not miss it." location="Classroom 136" name="Example.com"/></p>
<p><gcal:link text="Open Day" dateStart="08/5/3" dateEnd="08/5/4" site="/index.jsp"
	className="event" rel="nofollow" style="font-weight:bold">Come to our <em>Open Day</em></gcal:link></p>
</body>
</html>
