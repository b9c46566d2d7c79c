[playlist]
NumberOfEntries=1
File1=http://localhost:8089/stream
Title1=Stub Radio
Length1=-1
Version=2
